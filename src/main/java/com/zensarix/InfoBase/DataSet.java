package com.zensarix.InfoBase;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * A hashtable like class to store information.
 */
public class DataSet implements Comparable {
    /**
     * Hashtable rejects null keys and values. That is why set removes the key on a null value and
     * ignores a null key, while get with a null key throws.
     */
    private Hashtable hash;
    private Hashtable options;
    private long uuid;

    public DataSet() {
        hash = new Hashtable();
    }
    
    public DataSet (Hashtable hash) {
        // The given table is used directly, not copied, so changes made through either reference
        // show up in both.
        this.hash = hash;
    }

    public DataSet getClone () {
        // Hashtable.clone copies the table but not its values, so nested DataSets and other values
        // stay shared with the original.
        DataSet dataSet = new DataSet ((Hashtable) hash.clone ());
        dataSet.options = options != null ? (Hashtable) options.clone () : null;
        dataSet.uuid = uuid;

        return dataSet;
    }

    public long getUUID () {
        return uuid;
    }

    public void setUUID (long uuid) {
        this.uuid = uuid;
    }

    /**
     * Get an option from the options hash table.
     */
    public Object getOption (String option) {
        return (options != null ? options.get (option) : null);
    }

    /**
     * Clear an option.
     */
    public void clearOption (String option) {
        if (options != null)
            options.remove (option);
    }

    /**
     * Add a new option.
     */
    public void setOption (String option, Object value) {
        if (options == null)
            options = new Hashtable();

        options.put (option, value);
    }

    /**
     * Get the raw hashtable containing the data.
     */
    public Hashtable getHash () {
        // This returns the live table; writes through it skip set's null handling.
        return hash;
    }

    /**
     * Get an object for a given key.
     */
    public Object get (String key) {
        return hash.get (key);
    }

    /**
     * Get a string for a given key.
     */
    public String getString (String key) {
        // This throws ClassCastException when the stored value is not a String.
        return (String) get (key);
    }

    /**
     * Get an int for a given key.
     */
    public int getInt (String key) {
        Object obj = get (key);

        // Only String values are parsed. Any other type or a missing key gives 0, and a
        // non-numeric string throws NumberFormatException.
        return obj instanceof String ? Integer.parseInt (obj.toString ()) : 0;
    }

    /**
     * Get a DataSet for a given key.
     */
    public DataSet getData (String key) {
        return (DataSet) get (key);
    }

    /**
     * Set an int for a given key.
     */
    public void set (String key, int value) {
        // Ints are stored as strings so that getInt can read them back.
        set (key, Integer.toString (value));
    }

    /**
     * Set an object for a given key. A null value removes the key.
     */
    public void set (String key, Object value) {
        if (key == null) return;

        if (value != null)
            hash.put (key, value);
        else
            hash.remove (key);
    }

    /**
     * Rename the data at oldKey to newKey if a value existed.
     * @return true if something was renamed.
     */
    public boolean rename (String oldKey, String newKey) {
        // Any value already at newKey is overwritten.
        Object oldData = delete (oldKey);
        if (oldData != null) {
            set (newKey, oldData);
            return true;
        }

        return false;
    }

    /**
     * Delete a key. Old value returned, or null.
     */
    public Object delete (String key) {
        return hash.remove (key);
    }

    /**
     * Get a count of keys.
     */
    public int getKeyCount () {
        return hash.size ();
    }

    /**
     * Get an enumerator for the set of keys.
     */
    public Enumeration keys () {
        return hash.keys ();
    }

    /**
     * Get an enumerator for the set of values.
     */
    public Enumeration data () {
        return hash.elements ();
    }

    /**
     * For use in Collections.sort ().
     */
    public int compareTo (Object obj) {
        /* Perform sorting based on the IBMain search sort vector.
         */
        Vector sortFields = IBMain.getSearchSort ();
        // The sort settings are read globally on every comparison, so they must not change while a
        // sort is running.
        boolean sortReverse = IBMain.getSortReverse ();

        /* Without sort fields, everything compares equal. */
        if (sortFields.size () == 0)
            return 0;

        int result = 0;

        // An argument that is not a DataSet compares equal.
        if (obj instanceof DataSet) {
            DataSet other = (DataSet) obj;

            for (int i = 0; i < sortFields.size (); i++) {
                String field = (String) sortFields.get (i);
                Object ourHashData = this.get (field);
                Object theirHashData = other.get (field);
    
                /* Skip fields that are the same object on both sides. */
                if (ourHashData != theirHashData) {
                    /* if one doesn't have the field, empty string */
                    if (ourHashData == null)
                        ourHashData = "";
                    // Missing fields compare as empty text, so they sort first unless the order is
                    // reversed.
                    if (theirHashData == null)
                        theirHashData = "";
    
                    /* Compare case-insensitively, reversing the order if requested. */
                    result = ourHashData.toString ().toLowerCase ().compareTo 
                        (theirHashData.toString ().toLowerCase ()) * (sortReverse ? -1 : 1);

                    if (result != 0)
                        return result;
                }
            }
        }

        return result;
    }

    /**
     * Make a shallow copy of the data, without options or UUID.
     */
    public DataSet getCopy () {
        // The copy gets its own table but shares the values, and it keeps uuid 0 and no options.
        DataSet copy = new DataSet ();

        String key;
        Enumeration en = keys ();
        while (en.hasMoreElements ()) {
            key = (String) en.nextElement ();
            copy.set (key, get (key));
        }

        return copy;
    }
}
