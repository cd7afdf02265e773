/*
 * Robolectric tests of the Browser activity against a local HTTP or HTTPS server that serves
 * whatever text is in plik. Each test starts Browser with uruchom, points it at the server with
 * otworz or wpisz, then drains the main looper with czekaj so loading and UI updates finish before
 * checking the title, the move menu, the game list, the board array Szachy.p.tab and the saved
 * preferences. The After hook stops the server, and the board test drives DrawingView's thread
 * through a proxy SurfaceHolder.
 */
package pgn.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * Four PGN games: one with no moves, one ending in mate with a comment, one unfinished, and
	 * one with no space after its move numbers.
	 */
	static final String NIEROZPOCZETA = "[Event \"Live\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"*\"]\n\n";
	static final String MAT = "[Event \"Live\"]\n[White \"Anand\"]\n[Black \"Carlsen\"]\n[Result \"1-0\"]\n\n"
			+ "1. e4 e5 2. Bc4 Nc6 3. Qh5 {threat} 3... Nf6 4. Qxf7# 1-0\n\n";
	static final String TRWA = "[Event \"Live\"]\n[White \"Kasparov\"]\n[Black \"Topalov\"]\n[Result \"*\"]\n\n1. d4 d5 2. c4 *\n";
	static final String ZWARTA = "[Event \"Live\"]\n[White \"Kramnik\"]\n[Black \"Leko\"]\n[Result \"*\"]\n\n1.e4 e5 2.Nf3 *\n";

	private HttpServer serwer;
	/** What the server answers; null gives 404. */
	private volatile String plik;

	@After
	public void stop() {
		if (serwer != null) serwer.stop(0);
	}

	private String serwuj(String tekst) throws Exception {
		// Port 0 lets the system pick a free port, read back for the returned address.
		return serwuj(tekst, HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	private String serwuj(String tekst, HttpServer s) throws Exception {
		// plik is volatile because the server's handler thread reads it while the test thread
		// changes it between requests.
		plik = tekst;
		serwer = s;
		serwer.createContext("/", ex -> {
			String t = plik;
			byte[] b = t == null ? new byte[0] : t.getBytes("UTF-8");
			// A length of -1 sends no body, so null gives a bare 404 and an empty string a bare
			// 200.
			ex.sendResponseHeaders(t == null ? 404 : 200, b.length == 0 ? -1 : b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		});
		serwer.start();
		return "127.0.0.1:" + serwer.getAddress().getPort() + "/games.pgn";
	}

	private static void czekaj() {
		// idle runs what is queued now; idleFor also moves the clock on, so delayed tasks such as
		// the periodic reload fire.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void czekaj(int sekundy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sekundy));
	}

	private Browser uruchom() {
		Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
		czekaj();
		return browser;
	}

	private static void otworz(Browser browser, String adres) {
		// Preparing the menu comes first; jumpsToMoveFromMenu shows R.id.pas, the bar holding the
		// address field, appearing after this call.
		browser.onPrepareOptionsMenu(new RoboMenu(browser));
		czekaj();
		wpisz(browser, adres);
	}

	private static void wpisz(Browser browser, String adres) {
		((EditText) browser.findViewById(R.id.pasek)).setText(adres);
		browser.findViewById(R.id.ok).performClick();
		czekaj();
	}

	private Browser zPartiami() throws Exception {
		Browser browser = uruchom();
		otworz(browser, serwuj(NIEROZPOCZETA + MAT + TRWA));
		return browser;
	}

	private static void klik(Browser browser, int id) {
		browser.findViewById(id).performClick();
	}

	private static String tytul(Browser browser) {
		return browser.getTitle().toString();
	}

	private static Object pole(Object o, String nazwa) throws Exception {
		// getDeclaredField sees only fields of the object's own class, not inherited ones.
		Field f = o.getClass().getDeclaredField(nazwa);
		f.setAccessible(true);
		return f.get(o);
	}

	private static int szerokosc(Browser browser, int id) {
		// The board picture is eight squares wide, so its width divided by 8 is the square side
		// expected in Szachy.bok.
		return BitmapFactory.decodeResource(browser.getResources(), id).getWidth();
	}

	@Test
	public void start() {
		Browser browser = uruchom();
		assertTrue(browser.findViewById(R.id.szachy) instanceof KindleSzachy);
		assertEquals(szerokosc(browser, R.drawable.board) / 8, Szachy.bok);
		// Padding of 8 squares plus 5 pixels puts the buttons just below the board.
		assertEquals(8 * Szachy.bok + 5, browser.findViewById(R.id.but).getPaddingTop());
		assertNull(browser.findViewById(R.id.pas));
	}

	@Test
	@Config(qualifiers = "small")
	public void startOnSmallScreen() {
		Browser browser = uruchom();
		assertTrue(browser.findViewById(R.id.szachy) instanceof KindleMale);
		assertEquals(szerokosc(browser, R.drawable.kboard) / 8, Szachy.bok);
	}

	private static String rysowane(Canvas c, int i, int j) {
		// Line 0 names the canvas's bitmap; then one line a square.
		return shadowOf(c).getDescription().split("\n")[1 + i * 8 + j];
	}

	/**
	 * Describes copying one b-by-b cell from sprite column x, row y of the board picture to row i,
	 * column j; with bok 40, wyciety(7, 0, 0, 7) reads from (280,0) and draws at (280,0).
	 */
	private static String wyciety(int x, int y, int i, int j) {
		int b = Szachy.bok;
		return "Bitmap for resource:pgn.live:drawable/board at (" + x * b + "," + y * b + ") with width " + b
				+ " and height " + b + " at (" + j * b + "," + i * b + ")";
	}

	@Test
	public void drawsBoardFromItsThread() throws Exception {
		Szachy chess = (Szachy) uruchom().findViewById(R.id.szachy);
		chess.setP(new Pozycja());
		final Canvas canvas = new Canvas(Bitmap.createBitmap(8 * Szachy.bok, 8 * Szachy.bok, Bitmap.Config.ARGB_8888));
		final CountDownLatch posted = new CountDownLatch(1);
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas")) return canvas;
					if (method.getName().equals("unlockCanvasAndPost")) posted.countDown();
					return null;
				});
		chess.surfaceCreated(holder);
		// Waits up to five seconds for the first posted frame; surfaceDestroyed then joins the
		// thread so nothing draws while the canvas is checked.
		assertTrue(posted.await(5, TimeUnit.SECONDS));
		chess.surfaceDestroyed(holder);
		// At least the bitmap line plus one line for each of the 64 squares.
		assertTrue(shadowOf(canvas).getDescription().split("\n").length > 64);
		assertEquals(wyciety(7, 0, 0, 7), rysowane(canvas, 0, 7)); // black rook on a dark square
		assertEquals(wyciety(4, 7, 7, 4), rysowane(canvas, 7, 4)); // white king on a dark square
		assertEquals(wyciety(0, 2, 4, 4), rysowane(canvas, 4, 4)); // empty light square
		assertEquals(wyciety(0, 3, 4, 3), rysowane(canvas, 4, 3)); // empty dark square

		Pozycja e4 = new Pozycja();
		// Moves the pawn from row 6 to row 4 in column 4, as the asserts below on those squares
		// show.
		e4.wykonajRuch(4, 4, 6, 4);
		chess.setP(e4);
		Canvas c = new Canvas(Bitmap.createBitmap(8 * Szachy.bok, 8 * Szachy.bok, Bitmap.Config.ARGB_8888));
		// Called on the test thread, which is safe to do only because the drawing thread has been
		// joined.
		chess.doDraw(c);
		assertEquals(wyciety(0, 6, 4, 4), rysowane(c, 4, 4)); // white pawn on a light square
		assertEquals(wyciety(0, 2, 6, 4), rysowane(c, 6, 4));
	}

	@Test
	public void opensAddressAndShowsFirstGameAtItsEnd() throws Exception {
		Browser browser = uruchom();
		String adres = serwuj(NIEROZPOCZETA + MAT + TRWA);
		otworz(browser, adres);
		// The game with no moves is left out: the list holds two games and opens on the mating one
		// at its last move.
		assertEquals("Anand-Carlsen 4.Qxf7#", tytul(browser));
		// Row 1, column 5 is f7, where the white queen (9) mated.
		assertEquals(9, Szachy.p.tab[1][5]);
		assertEquals(2, lista(browser).getChildrenCount(0));
		assertEquals("http://" + adres, browser.getSharedPreferences("preferencje", 0).getString("url", ""));
		assertNull(browser.findViewById(R.id.pas));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt, where it loads, fails the JDK's own TLS
	public void opensSecureAddress() throws Exception {
		// serwer.p12 holds a self-signed certificate for 127.0.0.1, trusted here by the client.
		char[] haslo = "haslo1".toCharArray();
		KeyStore klucze = KeyStore.getInstance("PKCS12", "SUN");
		klucze.load(getClass().getResourceAsStream("/serwer.p12"), haslo);
		KeyManagerFactory klucz = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		klucz.init(klucze, haslo);
		TrustManagerFactory zaufane = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		zaufane.init(klucze);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(klucz.getKeyManagers(), zaufane.getTrustManagers(), null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(tls));
		// Makes Browser's HTTPS connections trust the self-signed certificate; the default is
		// static and stays set for the rest of the run.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		Browser browser = uruchom();
		otworz(browser, "https://" + serwuj(MAT, s));
		assertEquals("Anand-Carlsen 4.Qxf7#", tytul(browser));
	}

	@Test
	public void readsMovesWithNoSpaceAfterTheirNumbers() throws Exception {
		Browser browser = uruchom();
		otworz(browser, serwuj(ZWARTA));
		assertEquals("Kramnik-Leko 2.Nf3", tytul(browser));
		Menu menu = new RoboMenu(browser);
		browser.onPrepareOptionsMenu(menu);
		// Menu item ids count half-moves from 0; Black's moves carry no number, while the title
		// writes them as 1...e5.
		assertEquals("e5", menu.findItem(1).getTitle().toString());
		assertEquals("2.Nf3", menu.findItem(2).getTitle().toString());
	}

	private static String komunikat() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void badAddressesOpenDialogs() throws Exception {
		Browser browser = uruchom();
		otworz(browser, "");
		assertEquals("Enter a link to a PGN file (Portable Game Notation file, which must end with '*.pgn')", komunikat());
		String adres = serwuj(null);
		wpisz(browser, adres);
		assertEquals("Invalid address or connection error", komunikat());
		ShadowAlertDialog.reset();
		// An empty 200 answer is treated as an error too.
		plik = "";
		wpisz(browser, adres);
		assertEquals("Invalid address or connection error", komunikat());
		// A failed open saves no address.
		assertEquals("", browser.getSharedPreferences("preferencje", 0).getString("url", ""));
	}

	private static void krok(Browser browser, int id, String tytul) {
		browser.findViewById(id).performClick();
		assertEquals(tytul, tytul(browser));
	}

	@Test
	public void stepsThroughGame() throws Exception {
		Browser browser = uruchom();
		// With no game loaded the buttons do nothing and the title stays the application label.
		klik(browser, R.id.next);
		krok(browser, R.id.first, "pgn.live");
		otworz(browser, serwuj(MAT));
		// The game opens at its end, so next stays on the mating move.
		krok(browser, R.id.next, "Anand-Carlsen 4.Qxf7#");
		krok(browser, R.id.prev, "Anand-Carlsen 3...Nf6");
		// The start position leaves only the player names and a trailing space.
		krok(browser, R.id.first, "Anand-Carlsen ");
		assertTrue(Szachy.p.equals(new Pozycja()));
		// prev at the start changes nothing.
		krok(browser, R.id.prev, "Anand-Carlsen ");
		krok(browser, R.id.next, "Anand-Carlsen 1.e4");
		krok(browser, R.id.last, "Anand-Carlsen 4.Qxf7#");
	}

	private static ExpandableListAdapter lista(Browser browser) {
		return ((ExpandableListView) browser.findViewById(R.id.scrol)).getExpandableListAdapter();
	}

	private static TextView gra(Browser browser, int nr) {
		return (TextView) lista(browser).getChildView(0, nr, false, null, null);
	}

	@Test
	public void choosesGameFromList() throws Exception {
		Browser browser = zPartiami();
		assertEquals(1, lista(browser).getGroupCount());
		// Child entries end with the result, which the title leaves out.
		assertEquals("Kasparov-Topalov 2.c4 *", gra(browser, 1).getText().toString());
		gra(browser, 1).performClick();
		assertEquals("Kasparov-Topalov 2.c4", tytul(browser));
		assertTrue(((TextView) lista(browser).getGroupView(0, false, null, null)).getText().toString().contains("Kasparov-Topalov"));
		klik(browser, R.id.prev);
		// Choosing the game already shown keeps the stepped-back position; choosing another opens
		// it at its end.
		gra(browser, 1).performClick();
		assertEquals("Kasparov-Topalov 1...d5", tytul(browser));
		gra(browser, 0).performClick();
		assertEquals("Anand-Carlsen 4.Qxf7#", tytul(browser));
	}

	@Test
	public void jumpsToMoveFromMenu() throws Exception {
		Browser browser = zPartiami();
		Menu menu = new RoboMenu(browser);
		browser.onPrepareOptionsMenu(menu);
		czekaj();
		// After menu preparation the bar is shown and the menu holds one item per half-move, ids
		// from 0.
		assertNotNull(browser.findViewById(R.id.pas));
		String[] ruchy = { "1.e4", "e5", "2.Bc4", "Nc6", "3.Qh5", "Nf6", "4.Qxf7#" };
		assertEquals(ruchy.length, menu.size());
		for (int i = 0; i < ruchy.length; i++)
			assertEquals(ruchy[i], menu.findItem(i).getTitle().toString());
		// Item 5 is Nf6: the black knight (-3) lands in row 2, column 5, and choosing a move hides
		// the bar again.
		browser.onOptionsItemSelected(menu.findItem(5));
		czekaj();
		assertEquals("Anand-Carlsen 3...Nf6", tytul(browser));
		assertEquals(-3, Szachy.p.tab[2][5]);
		assertNull(browser.findViewById(R.id.pas));
		// A file with no games empties the list; the menu's old items then show nothing.
		browser.onPrepareOptionsMenu(menu);
		czekaj();
		// Text with no game in it empties the list, so a stale menu item then gives an empty
		// title.
		plik = "no games";
		wpisz(browser, browser.getSharedPreferences("preferencje", 0).getString("url", ""));
		browser.onOptionsItemSelected(menu.findItem(5));
		assertEquals("", tytul(browser));
	}

	@Test
	public void reloadsSavedAddress() throws Exception {
		String adres = serwuj(TRWA);
		// Saved before the activity starts, so it loads this address on its own.
		RuntimeEnvironment.getApplication().getSharedPreferences("preferencje", 0).edit().putString("url", "http://" + adres).commit();
		ActivityController<Browser> kontroler = Robolectric.buildActivity(Browser.class).setup();
		czekaj();
		Browser browser = kontroler.get();
		assertEquals("Kasparov-Topalov 2.c4", tytul(browser));
		klik(browser, R.id.prev);
		// Browser.sleep is passed to idleFor as seconds, one reload period; an unchanged game
		// keeps the stepped-back position.
		czekaj(Browser.sleep);
		assertEquals("Kasparov-Topalov 1...d5", tytul(browser));
		// A 404 during reload keeps the game already shown.
		plik = null;
		czekaj(Browser.sleep);
		assertEquals("Kasparov-Topalov 1...d5", tytul(browser));
		// New moves in the served game move the view to its new last move.
		plik = TRWA.replace("2. c4 *", "2. c4 e6 3. Nc3 *");
		czekaj(Browser.sleep);
		assertEquals("Kasparov-Topalov 3.Nc3", tytul(browser));
		// A destroyed activity reloads no more.
		kontroler.destroy();
		plik = TRWA;
		czekaj(Browser.sleep);
		assertEquals("Kasparov-Topalov 3.Nc3", tytul(browser));
	}

	@Test
	public void showsAds() throws Exception {
		Browser browser = uruchom();
		// The stub AdView keeps its last request, so non-null means Browser called loadAd on the
		// banner.
		assertNotNull(pole(browser.findViewById(R.id.adView), "request"));
		InterstitialAd reklama = (InterstitialAd) pole(browser, "interstitial");
		assertTrue(reklama.isLoaded());
		czekaj(Browser.sleep);
		// In the stub only show clears loaded, so Browser showed the ad within one period.
		assertFalse(reklama.isLoaded());
		reklama.loadAd(new AdRequest.Builder().build());
		czekaj(Browser.sleep);
		// A second ad loaded by the test is still unshown after another period.
		assertTrue(reklama.isLoaded());
	}
}
