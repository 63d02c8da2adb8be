package jp.co.bradeno.app.koyomi;

/** A tappable rectangle on the pages and the URL or key it stands for. */
public class LinkData {
	public String link;
	public int top;
	public int left;
	public int width;
	public int height;
}
