/*
 * Intrusive list in which each Entry remembers its owning list, so an entry can unlink itself
 * without the caller holding the list. Adding first claims the entry under the entry's own lock
 * through tryAcquire, then links it under the list's lock; detach reads the owner under the
 * entry's lock and unlinks under the owner's lock. Because owner is set once and detach never
 * clears it, an entry can be added to a list only once.
 */
package com.soldanor.adapters.proxy.request_reply;

/**
 * A synchronized doubly-linked list.
 */
public class MyDoublyLinkedList
{
    public static class Entry
    {
        private MyDoublyLinkedList owner = null;
        private Entry prev = null, next = null;

        public Entry()
        {
        }

        /**
         * Throws if the entry already has an owner, so one entry can never sit in two lists or
         * twice in the same list.
         */
        private void tryAcquire(MyDoublyLinkedList owner)
        {
            synchronized (this)
            {
                if (this.owner != null)
                    throw new IllegalArgumentException("unexpected use of list entry");
                this.owner = owner;
            }
        }
        
        public boolean detach()
        {
            MyDoublyLinkedList owner;
            synchronized (this)
            {
                if (this.owner == null)
                    throw new IllegalStateException("unexpected removal of list entry");
                owner = this.owner;
            }
            synchronized (owner)
            {
                // An entry is linked if it has a neighbour or is the sole head; otherwise it was
                // already detached and false is returned, so a second detach of the same entry is
                // harmless. For a one-entry list, prev and next are null but first == this, so
                // both first and last become null.
                if (prev != null || next != null || owner.first == this)
                {
                    if (prev == null)
                        owner.first = next;
                    else
                        prev.next= next;
                    if (next == null)
                        owner.last = prev;
                    else
                        next.prev = prev;
                    prev = null;
                    next = null;
                    return true;
                }
                return false;
            }
        }
    }
    
    private Entry first, last;
    
    public MyDoublyLinkedList()
    {
        first = last = null;
    }
    
    public void addHead(Entry entry)
    {
        entry.tryAcquire(this);
        synchronized (this)
        {
            if (first != null)
            {
                first.prev = entry;
                entry.next = first;
            }
            first = entry;
            if (last == null)
                last = entry;
        }
    }
    
    public void addTail(Entry entry)
    {
        entry.tryAcquire(this);
        synchronized (this)
        {
            if (last != null)
            {
                last.next = entry;
                entry.prev = last;
            }
            last = entry;
            if (first == null)
                first = entry;
        }
    }
    
    public Entry getHead()
    {
        synchronized (this)
        {
            return first;
        }
    }
    
    public Entry getTail()
    {
        synchronized (this)
        {
            return last;
        }
    }
    
    public boolean isEmpty()
    {
        synchronized (this)
        {
            return first == null;
        }
    }
    
    public void clear()
    {
        synchronized (this)
        {
            // Each detach moves first to the next entry until the list is empty; the nested
            // synchronized on this inside detach is allowed because Java monitors are reentrant.
            while (first != null)
                first.detach();
        }
    }
}
