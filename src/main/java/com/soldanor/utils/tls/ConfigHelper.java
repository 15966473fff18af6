package com.soldanor.utils.tls;

import java.io.File;
import java.util.ArrayList;

/**
 * Access to configuration parameters by name, with nested groups reachable through getSub.
 * Mandatory getters throw MissingTagException when the parameter is absent, and typed getters
 * throw WrongTagException when the value cannot be converted; optional getters return the given
 * default instead.
 */
public interface ConfigHelper {
    class WrongTagException extends Exception {
        public WrongTagException(String msg) {
            super(msg);
        }
    }
    class MissingTagException extends Exception {
        public MissingTagException(String msg) {
            super(msg);
        }
    }
    /**
     * Returns a single mandatory parameter as a String.
     * @param name
     * @return
     */
    String getStringProperty(String name) throws MissingTagException;
    /**
     * Returns a single optional parameter as a String.
     * @param name
     * @param defValue
     * @return
     */
    String getStringProperty(String name, String defValue);
    /**
     * Tells if a single optional parameter is enabled.
     * @param name
     * @param defValue
     * @return
     */
    boolean testStringProperty(String name, String trueValue, boolean defValue);
    /**
     * Returns a set of similar parameters as a list of Strings.
     * @param prefix
     * @return
     */
    ArrayList<String> getStringProperties(String prefix) throws WrongTagException;
    /**
     * Returns a set of similar parameters as a sorted list of Strings.
     * @param prefix
     * @return
     */
    ArrayList<String> getStringPropertiesOrdered(String prefix) throws WrongTagException;
    /**
     * Returns a single mandatory parameter as an integer.
     * @param name
     * @return
     */
    int getIntProperty(String name) throws MissingTagException, WrongTagException;
    /**
     * Returns a single optional parameter as an integer.
     * @param name
     * @param defValue
     * @return
     */
    int getIntProperty(String name, int defValue);
    /**
     * Returns a single optional parameter as a long.
     * @param name
     * @param defValue
     * @return
     */
    long getLongProperty(String name, long defValue);
    /**
     * Returns a single mandatory parameter as a file name, with error
     * reporting.
     * 
     * @param name - string holding the name of the parameter
     * @return the parameter as a File object
     * @throws MissingTagException
     */
    File getFileProperty(String name) throws MissingTagException;
    
    /**
     * Returns a set of similar parameters.
     * @param string
     * @return
     */
    ConfigHelper getSub(String string);
}
