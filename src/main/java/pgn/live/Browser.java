/*
 * Shows chess games from a PGN file at an address the user gives, and re-reads that file on a
 * timer so a game in progress moves forward on screen. A CountDownTimer calls init. init downloads
 * the text off the UI thread through wTle, splits it into games, replays each game's moves into a
 * list of positions and redraws the board. The fields list, nrPartii and nrPozycji hold the games,
 * the chosen game and the chosen position. The timer, the game list, the move buttons and the
 * options menu all share them. The address is saved in shared preferences and read back at start.
 */
package pgn.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Browser extends Activity {
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Seconds between reloads; odswiezaj multiplies it by 1000, so 15 gives a tick every 15000 ms.
	 */
	public static int sleep = 15;
	private static final String pgnMessage = "Enter a link to a PGN file (Portable Game Notation file, which must end with '*.pgn')";
	/**
	 * Address being followed; while it is empty the timer ticks without reloading.
	 */
	private static String url = "";
	private static final String conError = "Invalid address or connection error";
	private static final String http = "http://";
	private static final String https = "https://";
	private static final String odstep = "        ";
	private static final String PGN_EXTENSION = ".pgn";
	private static final String close = "Close";
	private ArrayList<Partia> list = new ArrayList<Partia>();
	/**
	 * nrPartii indexes list and nrPozycji indexes that game's pozycje, with -1 until a game is
	 * shown. iloscPoz holds the chosen game's position count from before a reload, so init can
	 * tell whether the game grew.
	 */
	private int nrPartii = 0, nrPozycji = -1, iloscPoz;
	/**
	 * Last downloaded text after cleanup; init compares the next download with it and skips
	 * rebuilding when they match.
	 */
	private String partie;
	private ExpandableListView scrol;
	private Szachy chess;
	private LinearLayout but, pas, layout;
	private Button ok, next, prev, last, first;
	private EditText pasek;
	private InputStream input;
	private Handler handler = new Handler();
	private Runnable reloadTask;
	private InterstitialAd interstitial;
	private CountDownTimer zegar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		createAd();
		reloadTask = new Runnable() { 			
			@Override
			public void run() {
				try {
					init();
				} catch (Throwable ex) {
					obsluz(ex);
				}
			}
		};
		ok = (Button) findViewById(R.id.ok);
		next = (Button) findViewById(R.id.next);
		prev = (Button) findViewById(R.id.prev);
		last = (Button) findViewById(R.id.last);
		first = (Button) findViewById(R.id.first);
		scrol = (ExpandableListView) findViewById(R.id.scrol);
		chess = (Szachy) findViewById(R.id.szachy);
		pas = (LinearLayout) findViewById(R.id.pas);
		pasek = (EditText) findViewById(R.id.pasek);
		layout = (LinearLayout) findViewById(R.id.layout);
		but = (LinearLayout) findViewById(R.id.but);
		but.setPadding(0, Szachy.bok*8+5, 0, 0);
		setBut();
		// The address bar starts hidden; each opening of the options menu toggles it.
		ukryjPas();
		url = getPreferences("url");
		odswiezaj();		
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String adres = pasek.getText().toString().trim();
				if(!adres.startsWith(http) && !adres.startsWith(https))
					adres = http+adres;
				if(poprawnyUrl(adres)) {
					ukryjPas();
					aktAdres(adres);
					// clear sets partie to null, so the init that follows rebuilds the list even
					// when the new file's text equals the old one.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							try {
								clear();
								init();
							} catch (Throwable ex) {
								obsluz(ex);
							}
						}
					});					
				}
			}
			private void aktAdres(String adres){
				url = adres;
				savePreferences("url",adres);
			}
		});
	}
	private String getPreferences(String key) {
		SharedPreferences settings = getSharedPreferences("preferencje", MODE_PRIVATE);
        return settings.getString(key, "");
	}
	private void createAd() {
		try {
			AdView adView = (AdView)this.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			if(adView != null && adRequest != null) {
				adView.loadAd(adRequest);
			}
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(MY_AD_UNIT_ID);
			interstitial.loadAd(adRequest);
		} catch(Throwable e) {
			obsluz(e);
		}
	}

	private void displayInterstitial() {
		  if (interstitial.isLoaded()) {
		    interstitial.show();
		  }
	}
	private void odswiezaj(){
		// The total length is Integer.MAX_VALUE ms, so the timer keeps ticking every sleep seconds
		// until onDestroy cancels it.
		zegar = new CountDownTimer(Integer.MAX_VALUE, sleep*1000) {
			public void onTick(long millisUntilFinished) {
				// diff is the elapsed time in ms; with sleep 15 the first test passes only for a
				// tick whose elapsed time lies in [15000, 30000).
				long diff = Integer.MAX_VALUE-millisUntilFinished;
				try {
					//The interstitial is shown only once, after the first refresh period
					if(diff >= sleep*1000 && diff < sleep*2*1000) {
						displayInterstitial();
					}
					if(url != null && url.length() != 0) {
						reloadTask.run();
					}
				} catch (Throwable ex) {
					obsluz(ex);
				}
			}
			public void onFinish() {}
		}.start();
	}
	@Override
	protected void onDestroy() {
		// Stops the ticks so no reload runs after the activity is destroyed.
		zegar.cancel();
		super.onDestroy();
	}
	private String[] listaPartii(String partie) {
		// Element 0 is whatever comes before the first Event tag, which init skips by starting its
		// loop at index 1.
		return partie.split("Event \"");
	}
	/**
	 * Returns the move text of one game split on move numbers. For " 1. e4 e5 2. Nf3" the result
	 * is [" ", "  e4 e5 ", "  Nf3"]; element i holds move i. A space is put after each move number,
	 * so "1.e4" is read as "1. e4". Returns null when no text follows the last tag.
	 */
	private String[] polRuchy(String partia){
		String reg = "\\]\\s*\\[";
		String[] game = partia.split(reg);
		String[] Zapis = game[game.length-1].split("\\]\\s*");
		if (Zapis.length < 2)
			return null;
		return Zapis[1].split("\\s*\\[")[0].replaceAll("\\d+\\.", "$0 ").split("\\d+\\.");
	}
	private String bezKlamr(String s) {
		// Drops {...} comments, so any move numbers written inside them cannot add false splits in
		// polRuchy.
		return s.replaceAll("\\{[^\\}]*\\}", "");
	}
	private String bezKropek(String s) {
		// Drops black-move markers such as "12..."; polRuchy splits on digits followed by a dot
		// and would otherwise cut extra chunks there.
		return s.replaceAll("\\d+\\.\\.\\.", "");
	}	
	private String pobierz(String url) throws IOException{
		BufferedReader in = getReader(url);
		StringBuilder linie = new StringBuilder(); 
		String separator = "\n"; 
		String inputLine;
		try {
			while (true) {
			   inputLine = in.readLine();
			   if(inputLine == null) break;
			   linie.append(inputLine).append(separator);
			   // Reading stops once the text reaches 1024*1024 characters, so at most about a
			   // megabyte is kept.
			   if (linie.length() > 1024*1024-1)
				   break;
			}
		} finally {
			in.close();
		}
		return bezKropek(bezKlamr(linie.toString()));
	}
	private synchronized void init() throws Exception {
			// Position count of the chosen game before this reload; it stays 0 when that game
			// index is not in list.
			iloscPoz = 0;
			if( nrPartii < list.size()) 
				iloscPoz = list.get(nrPartii).pozycje.size();
			String partie2 = wTle(new Callable<String>() {
				@Override
				public String call() throws IOException {
					return pobierz(url);
				}
			});
			if(input != null)
				input.close();
			// A null result or text equal to the previous download leaves list and the selection
			// untouched.
			if(partie2 == null || partie2.equals(partie))
				return;
			partie = partie2;
			list.clear();
			String[] games = listaPartii(partie);
			for(int j=1;j<games.length;j++) { 
				String[] polruchy=polRuchy(games[j]);
				if(polruchy == null) {
					continue;
				}
				Partia P = new Partia();
				P.polRuchy = polruchy;
				Pozycja p = new Pozycja();
				// Index k of pozycje holds the position after k half-moves, so index 0 is the
				// starting position.
				P.pozycje.add(new Pozycja(p));
				for(int i=1;i<polruchy.length;i++) {
					// Splitting "  e4 e5 " gives ["", "e4", "e5"]. Replay of this game ends at a
					// chunk with fewer than three tokens, or at a move for which findMove returns
					// null.
					String[] ruchy = polruchy[i].split("\\s+");
					if(ruchy.length < 3) break;
					int[] wsp = p.findMove(ruchy[1]);
					if(wsp == null) break;
					// A four-element result is passed to wykonajRuch; any other length goes to
					// ruchPromocyjny with its fifth element.
					if(wsp.length == 4)
						p.wykonajRuch(wsp[0], wsp[1], wsp[2], wsp[3]);
					else
						p.ruchPromocyjny(wsp[0], wsp[1], wsp[2], wsp[3], wsp[4]);
					P.pozycje.add(new Pozycja(p));
					wsp = p.findMove(ruchy[2]);
					if(wsp == null) break;
					if(wsp.length == 4)
						p.wykonajRuch(wsp[0], wsp[1], wsp[2], wsp[3]);
					else
						p.ruchPromocyjny(wsp[0], wsp[1], wsp[2], wsp[3], wsp[4]);
					P.pozycje.add(new Pozycja(p));
				}
				// The White, Black and Result tag values are read from this game's text after the
				// Event split.
				P.wstaw(games[j], Partia.white);
				P.wstaw(games[j], Partia.black);
				P.wstaw(games[j], Partia.result);
				list.add(P);
			}
			aktScrol();
			setTitle("");
			// When the chosen game index is past the end of the new list, the first game is chosen
			// at its last position.
			if( nrPartii >= list.size()) { 
				nrPartii = 0;
				nrPozycji = list.get(nrPartii).pozycje.size() - 1;
				iloscPoz = nrPozycji + 1;
			}
			int size = list.get(nrPartii).pozycje.size();
			// If the game grew since the last reload, the view jumps to its newest position. For
			// example, viewing position 4 of 11, a reload giving 13 positions moves to 12, while a
			// reload giving 11 stays at 4. After clear, iloscPoz is 0, so any non-empty game opens
			// at its end.
			if(iloscPoz < size && size > 0)
				nrPozycji = size - 1;
			ustaw(list.get(nrPartii));
			System.gc();
	}
	private void ustaw(Partia P) {
		if(P.pozycje.size() == 0)
			return;
		// Clamps nrPozycji to the last index when the game has fewer positions than the stored
		// index.
		if( P.pozycje.size() <= nrPozycji) nrPozycji = P.pozycje.size() - 1;
		Pozycja poz = P.pozycje.get(nrPozycji);
		chess.setP(poz);
		// The title reads "White-Black" followed by the move that led to the shown position.
		setTitle(P.info.get("White")+"-"+P.info.get("Black")+" "+P.aktRuch(nrPozycji).toString());
	}
	private synchronized void aktScrol() {
		// A single group: its header shows the chosen game, and its children list every game in
		// list order.
		BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
			@Override
			public Object getChild(int groupPosition, int childPosition) {
				Partia P = list.get(childPosition);
				return P.tytul()+" "+P.info.get("Result");
			}
			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}
			@Override
			public synchronized View getChildView(int groupPosition, int childPosition, boolean isLastChild,
					View convertView, ViewGroup parent) {
				final int nr = childPosition;
				TextView tekst = new TextView(Browser.this); 
				final Partia P = list.get(nr);
				tekst.setText(P.tytul()+" "+P.info.get("Result"));
				tekst.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Switching to another game opens it at its last position; tapping the
						// game already chosen keeps the current position.
						if(nrPartii != nr)
							nrPozycji = P.pozycje.size() - 1;
						ustaw(P);
						nrPartii = nr;
					}
				});
				return tekst;
			}
			@Override
			public int getChildrenCount(int groupPosition) {
				return list.size();
			}
			@Override
			public Object getGroup(int groupPosition) {
				return groupPosition;
			}
			@Override
			public int getGroupCount() {
				return 1;
			}
			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
			@Override
			public synchronized View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				TextView tekst = new TextView(Browser.this);
				// A file with no games leaves the header empty.
				if(nrPartii >= list.size()) return tekst;
				Partia P = list.get(nrPartii);
				tekst.setText(odstep+P.tytul()+" "+ P.info.get("Result"));
				return tekst;
			}
			@Override
			public boolean hasStableIds() {
				return true;
			}
			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
		};
		scrol.setAdapter(adapter);
	}
	private void setBut() {
		// The four buttons keep nrPozycji between 0 and the chosen game's last index, and do
		// nothing while no games are loaded.
		prev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(list.size() == 0 || nrPozycji <= 0) return;
				nrPozycji--;
				ustaw(list.get(nrPartii));
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(list.size() == 0 || nrPozycji >= list.get(nrPartii).pozycje.size() -1) return;
				nrPozycji++;
				ustaw(list.get(nrPartii));
			}
		});
		first.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(list.size() == 0) return;
				nrPozycji = 0;
				ustaw(list.get(nrPartii));
			}
		});
		last.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(list.size() == 0) return;
				nrPozycji = list.get(nrPartii).pozycje.size() - 1;
				ustaw(list.get(nrPartii));
			}
		});
	}
	private synchronized void pokazPas() {
		// The check runs at once but the change is posted to the handler, so the view is added on
		// a later pass of the message loop.
		if(layout.getChildAt(0) != pas) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					layout.addView(pas, 0);
				}
			});
		}
	}
	private synchronized void ukryjPas() { 
		if(layout.getChildAt(0) == pas) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					layout.removeView(pas);
				}
			});
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(layout.getChildAt(0) == pas)
			ukryjPas();
		else
			pokazPas();
		if(list.size() == 0) return true;
		// Group 0 is rebuilt from the chosen game's half-moves. White's move in chunk i gets id
		// (i-1)*2 and black's gets (i-1)*2+1, so 3.Bb5 gets id 4.
		menu.removeGroup(0);
		Partia P = list.get(nrPartii);
		for(Integer i = 1;i<P.polRuchy.length-1;i++) {
			String[] ruchy = P.polRuchy[i].split("\\s+");
			menu.add(0,(i-1)*2,0, i.toString()+"."+ruchy[1]);
			menu.add(0,(i-1)*2+1,0, ruchy[2]);
		}
		// The last chunk may hold only white's move and a result. Black's item is added only when
		// its first character lies strictly between 'A' and 'z', which leaves out tokens such as
		// "1-0" or "*".
		Integer i = P.polRuchy.length - 1;
		String[] ruchy = P.polRuchy[i].split("\\s+");
		menu.add(0,(i-1)*2,0, i.toString()+"."+ruchy[1]);
		if(ruchy.length > 2) {
			char c = ruchy[2].charAt(0);
				if(c > 'A' && c < 'z')
					menu.add(0,(i-1)*2+1,0, ruchy[2]);
		}
		return true;
	}
	private void clear() {
		partie = null;
		nrPartii = 0;
		nrPozycji = -1;
		list.clear();
	}
	private void obsluz(Throwable ex) {
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu id plus 1 is the position after that half-move: id 4 for 3.Bb5 gives position 5,
		// after white's third move.
		nrPozycji = item.getItemId() + 1;
		// Items left from an earlier game stay when a new address gives no games.
		if(list.size() > 0)
			ustaw(list.get(nrPartii));
		ukryjPas();
		return false;
	}
	private boolean poprawnyUrl(String adres) {
		// Returns false at once while layout is disabled.
		if(!layout.isEnabled()) return false;
		if(adres == null || adres.length() == 0) return false;
		if(!adres.endsWith(PGN_EXTENSION)) {
			dialog(pgnMessage);	
			return false;
		}
		try{
			final URL stronka = new URL(adres);
			// Reads one byte off the UI thread. A result of -1 (an empty response) or any
			// exception leads to the connection-error dialog.
			int bajt = wTle(new Callable<Integer>() {
				@Override
				public Integer call() throws IOException {
					InputStream input = stronka.openStream();
					try {
						return input.read();
					} finally {
						input.close();
					}
				}
			});
			if(bajt == -1) {
				dialog(conError);
				return false;
			}
			return true;
		} catch(Throwable e){
			dialog(conError);
			return false;
		}
	}
	private void dialog(String message) {
		pasek.clearFocus();
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setMessage(message);
		build.setPositiveButton(close, null);
		build.show();
	}
	/**
	 * Runs zadanie on a thread of its own and waits for its result, as Android forbids network
	 * access on the UI thread.
	 */
	private static <T> T wTle(Callable<T> zadanie) throws Exception {
		FutureTask<T> wynik = new FutureTask<T>(zadanie);
		new Thread(wynik).start();
		return wynik.get();
	}
	private BufferedReader getReader(String url) throws MalformedURLException,
			IOException {
		URL adres = new URL(url);
		return new BufferedReader(new InputStreamReader(adres.openStream()));
	}
	private void savePreferences(String key,String value) {
		// Uses the same file and key as getPreferences, so the saved address is read back on the
		// next onCreate.
		SharedPreferences settings = getSharedPreferences("preferencje", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);
		editor.commit();
	}
}
