/*
 * Holds a single fixed int constant, read statically, in an abstract holder class.
 */
package resources;

public abstract class IntegerIds {
    public static final int id = 2131689472;
}
