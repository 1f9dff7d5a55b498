/**
 * Plain mutable holder of a type byte, sprite, visibility flag and position.
 */
public final class Cell {
	public byte type;
	public Sprite sprite;
	public boolean visible;
	public int posX;
	public int posY;
}
