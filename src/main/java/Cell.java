public final class Cell {
	public byte type;
	public Sprite tile;
	public boolean visible;
	public int posX;
	public int posY;
}
