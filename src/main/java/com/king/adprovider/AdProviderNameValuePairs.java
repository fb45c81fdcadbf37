/*
 * Keeps names and values in two parallel lists of equal length, so index i of one always matches
 * index i of the other.
 */
package com.king.adprovider;

import java.util.ArrayList;

/**
 * Name/value string pairs handed to native code, which reads them by index.
 */
public class AdProviderNameValuePairs
{
    private final ArrayList<String> mNames = new ArrayList<>();
    private final ArrayList<String> mValues = new ArrayList<>();

    /**
     * Both lists grow together, which keeps getName(i) and getValue(i) paired; duplicates and
     * nulls are stored as given.
     */
    public void add(String name, String value)
    {
        mNames.add(name);
        mValues.add(value);
    }

    public int size()
    {
        return mNames.size();
    }

    public String getName(int index)
    {
        return mNames.get(index);
    }

    /**
     * An index outside 0..size()-1 throws IndexOutOfBoundsException from ArrayList.
     */
    public String getValue(int index)
    {
        return mValues.get(index);
    }
}
