/*
 * Keeps three fixed int constants, read statically, in an abstract holder class.
 */
package resources;

public abstract class ViewIds {
    public static final int firstId = 2131361794;
    public static final int secondId  = 2131361831;
    public static final int thirdId = 2131361843;
}
