/*
 * Intrusive doubly linked list where each Entry holds its own prev and next links and records the
 * list that owns it. An entry can be claimed only once, because tryAcquire rejects any set owner
 * and nothing resets it, so a detached entry cannot be added again. Each list guards its links
 * with its own monitor, and detach reads the owner under the entry's lock, then unlinks under the
 * owner's lock.
 */
package com.soldanor.adapters.remote.request_reply;

public class MyDoublyLinkedList {
    public static class Entry {
        private MyDoublyLinkedList owner = null;
        private Entry prev = null;
        private Entry next = null;
        
        public Entry() {
        }

        private void tryAcquire(MyDoublyLinkedList owner) {
            synchronized (this) {
                if (this.owner != null)
                    throw new IllegalArgumentException("unexpected use of list entry");
                this.owner = owner;
            }
        }

        public boolean detach() {
            MyDoublyLinkedList owner;
            synchronized (this) {
                if (this.owner == null)
                    throw new IllegalStateException("unexpected removal of list entry");
                owner = this.owner;
            }
            synchronized (owner) {
                // An entry with no neighbours that is not the head is already unlinked, so a
                // repeat detach returns false; a sole entry passes because first is this.
                if (this.prev == null && this.next == null && owner.first != this)
                    return false;
                if (this.prev == null)
                    owner.first = this.next;
                else
                    this.prev.next = this.next;
                if (this.next == null)
                    owner.last = this.prev;
                else
                    this.next.prev = this.prev;
                // Cleared, so that a second detach finds the entry unlinked.
                this.prev = null;
                this.next = null;
                return true;
            }
        }
    }

    private Entry first = null;
    private Entry last = null;

    public MyDoublyLinkedList() {
    }

    public void addHead(Entry entry) {
        // The entry is claimed before the list is locked, so an entry already owned throws
        // IllegalArgumentException and leaves this list unchanged.
        entry.tryAcquire(this);
        synchronized (this) {
            if (this.first != null) {
                this.first.prev = entry;
                entry.next = this.first;
            }
            this.first = entry;
            if (this.last == null)
                this.last = entry;
        }
    }

    public void addTail(Entry entry) {
        entry.tryAcquire(this);
        synchronized (this) {
            if (this.last != null) {
                this.last.next = entry;
                entry.prev = this.last;
            }
            this.last = entry;
            if (this.first == null)
                this.first = entry;
        }
    }

    public Entry getHead() {
        synchronized (this) {
            return this.first;
        }
    }

    public Entry getTail() {
        synchronized (this) {
            return this.last;
        }
    }

    public boolean isEmpty() {
        synchronized (this) {
            return this.first == null;
        }
    }

    public void clear() {
        synchronized (this) {
            // Each detach moves first to the next entry, so the loop ends once the list is empty;
            // the monitor is reentrant, which lets detach lock this list again.
            while (this.first != null)
                this.first.detach();
        }
    }
}
