/*
 * Keeps four fixed int constants, read statically, in an abstract holder class.
 */
package resources;

public abstract class AttributeIds {
    public static final int firstAttr = 2130771997;
    public static final int secondAttr  = 2130771998;
    public static final int thirdAttr = 2130771999;
    public static final int fourthAttr = 2130772000;
}
