/*
 * Loads a raw comma-separated resource of countries into three parallel lists, one entry per line.
 * It then records where the session's default country, or "US" as a fallback, sits in the ISO
 * list, and GetDefaultIndex returns that position. ReadCountryCodes must run first; until then
 * GetDefaultIndex returns 0.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.app.Activity;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public final class CountryCodeHelper
{
    private static final String logTag = CountryCodeHelper.class.getName();

    /**
     * Holds the index into the ISO list from the last read. It is -1 when neither the session's
     * default country nor "US" is in the file.
     */
    protected int defaultIndex;

    /**
     * Appends to the caller's lists without clearing them, and indexOf searches the whole ISO
     * list, including any earlier entries. Any failure, such as a missing resource, is logged and
     * leaves defaultIndex unchanged.
     */
    public void ReadCountryCodes(Activity activity, List<String> countryCodes, List<String> countries, List<String> countryISO2Codes)
    {
        try
        {
            InputStream inputStream = activity.getResources().openRawResource(R.raw.country_list);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader buffReader = new BufferedReader(inputReader);

            try
            {
                String line = "";
                while ((line = buffReader.readLine()) != null)
                {
                    // Each line is read as code,name,ISO. For example, "44,United Kingdom,GB"
                    // gives code "44", name "United Kingdom" and ISO "GB". A line with fewer than
                    // three fields throws ArrayIndexOutOfBoundsException, the outer catch logs it,
                    // and reading stops there.
                    String [] RowData = line.split(",");
                    String countryCode = RowData[0];
                    String country = RowData[1];
                    String iso = RowData[2];
                    // Adding only after all three fields are read keeps the three lists the same
                    // length, so one index addresses the same country in each.
                    countryCodes.add(countryCode);
                    countries.add(country);
                    countryISO2Codes.add(iso);
                }
                //Get the index for the default country
                defaultIndex = countryISO2Codes.indexOf(Session.DefaultCountryLocale);
                //If index not found set the default to the US
                if (defaultIndex == -1)
                {
                    defaultIndex = countryISO2Codes.indexOf("US");
                }
            }
            catch (IOException ioe)
            {

            }
            finally
            {
                try
                {
                    inputStream.close();
                } catch (IOException e)
                {
                    Session.logMessage(logTag, "Exception reading country codes", e);
                }
            }
        }
        catch(Exception e)
        {
            Session.logMessage(logTag, "Exception reading country codes", e);
        }
    }

    public int GetDefaultIndex()
    {
        return defaultIndex;
    }
}
