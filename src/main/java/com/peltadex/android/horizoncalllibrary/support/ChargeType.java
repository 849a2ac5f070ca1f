package com.peltadex.android.horizoncalllibrary.support;

/**
 * Charging kind of a call. IpPhone_v2 keeps a field of this type but never gives it a value, so
 * no kinds are declared.
 */
public enum ChargeType
{
}
