/**
 * Plain data holder of five public fields with no behavior.
 */
public final class Header {

    public byte type;

    public short length;

    public byte flags;

    public byte level;

    public byte index;

}
