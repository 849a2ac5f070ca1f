/*
 * Declares an empty class with no members and no base class.
 */
package com.fenrovo.layout;

public class IshuoSettingsActivity
{
}
