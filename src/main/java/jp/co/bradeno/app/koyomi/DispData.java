package jp.co.bradeno.app.koyomi;

import java.util.ArrayList;

/** What RollView shows: contents 0 about, 1 pages with links, 2 the calendar. */
public class DispData {
	public String mDate;
	public int mCount;
	public int mNumber;
	public int contents;
	public ArrayList<LinkData> hlink = new ArrayList<LinkData>();
}
