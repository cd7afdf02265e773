/*
 * One parsed game: its move chunks, its tag values and its replayed positions, with text for the
 * move leading to a position.
 */
package pgn.live;

import java.util.ArrayList;
import java.util.HashMap;

//Pojedyncza partia
public class Partia {
	public String polRuchy[];				//polowki ruchow				
	public HashMap<String,String> info = new HashMap<String,String>();
	public ArrayList<Pozycja>  pozycje= new ArrayList<Pozycja>(); //pozycjie tej partii
	public static String white = "[White";
	public static String black = "[Black";
	public static String result = "[Result";
	private String dots = "...";
	/**
	 * Stores up to 18 characters after the tag, with quotes turned to spaces and trimmed, under
	 * the tag name without "[".
	 */
	public final void wstaw(String zapis,String znacznik) {
		int from = zapis.indexOf(znacznik)+znacznik.length();
		int to = zapis.indexOf("]",from);
		if(to-from > 18) to=from+18;
		info.put(znacznik.substring(1),zapis.substring(from, to).replace('"', ' ').trim());
	}
	public final StringBuilder aktRuch(int nrPoz) {
		StringBuilder ruch = new StringBuilder();
		// nr is (nrPoz+1)>>>1 and wb is (nrPoz+1)&1: position 1 gives "1.e4", position 2 gives
		// "1...e5", and position 0 gives empty text.
		int nr = nrPoz + 1 >>>1;
		String ruchy[] = polRuchy[nr].split("\\s+");
		int wb = nrPoz + 1 &1;
		if(nrPoz > 0) {
				ruch.append(nr);
				if(wb == 0) ruch.append('.');
				else ruch.append(dots);
				ruch.append(ruchy[wb+1]);
		}
		return ruch;
	}
	public final String tytul() {
		StringBuilder ruch = aktRuch(pozycje.size()-1);
		return info.get("White")+"-"+info.get("Black")+" "+ruch.toString();
	}
}
