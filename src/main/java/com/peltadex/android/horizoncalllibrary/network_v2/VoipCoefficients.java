/*
 * Holds up to three float coefficients read as low, medium and high, built from an array, three
 * decimal strings, or zeros. The accessors fall back to 0 when the array is missing or too short.
 * Equality and hashing are by array content.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

import java.util.Arrays;

public class VoipCoefficients {
    
    /**
     * The array constructor stores the caller's array reference as is, so a null or shorter array
     * is possible.
     */
    private float[] _coefs;
    
    public int getLength(){
        return _coefs.length;
    }
    
    /**
     * Returns index 0, or 0.0 when the array is null or empty. getMedium and getHigh apply the
     * same rule to indexes 1 and 2.
     */
    public float getLow(){
        float res = 0.0f;
        if (_coefs != null && _coefs.length >= 1){
            res = _coefs[0];
        }
        return res;
    }
    
    public float getMedium(){
        float res = 0.0f;
        if (_coefs != null && _coefs.length >= 2){
            res = _coefs[1];
        }
        return res;
    }
    
    public float getHigh(){
        float res = 0.0f;
        if (_coefs != null && _coefs.length >= 3){
            res = _coefs[2];
        }
        return res;
    }
    
    /**
     * True as soon as any coefficient is strictly positive. Zeros, negatives and NaN all count as
     * no value, so the default constructor's {0,0,0} gives false.
     */
    public boolean hasValue(){
        boolean result = false;
        for (float value : _coefs) {
            if (value > 0.0){
                result = true;
                break;
            }
        }
        return result;
    }

    public VoipCoefficients(){
        _coefs = new float[3];
    }
    
    public VoipCoefficients(float[] coeffs){
        _coefs = coeffs;
    }

    /**
     * Float.parseFloat throws NumberFormatException on unparsable text and NullPointerException on
     * null, so any bad string aborts construction.
     */
    public VoipCoefficients(String coeff1, String coeff2, String coeff3){
        _coefs = new float[3];
        _coefs[0] = Float.parseFloat(coeff1);
        _coefs[1] = Float.parseFloat(coeff2);
        _coefs[2] = Float.parseFloat(coeff3);
    }

    @Override
    public String toString() {
        return "VoipCoefficients [_coefs=" + Arrays.toString(_coefs) + "]";
    }

    /**
     * Arrays.hashCode and Arrays.equals work on element values, so two instances with equal
     * contents are equal even when they hold different arrays.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(_coefs);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VoipCoefficients other = (VoipCoefficients) obj;
        if (!Arrays.equals(_coefs, other._coefs))
            return false;
        return true;
    }
    
}
