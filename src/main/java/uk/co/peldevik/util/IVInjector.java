package uk.co.peldevik.util;

import java.math.BigInteger;
import java.security.SecureRandom;

final public class IVInjector {
    private SecureRandom random = new SecureRandom();

    /**
     * Generates a random IV string.
     *
     * 130 random bits give a base-32 string of up to 26 characters, which the
     * substring trims down to the desired length of 16.
     *
     * @return a random 16 character base-32 string
     */
    public String nextIV() {
        // Each base-32 digit carries five bits, so 130 bits give at most 26 digits.
        return new BigInteger(130, random).toString(32).substring(0, 16);
    }
}
