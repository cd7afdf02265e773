/*
 * Draws a chessboard by cutting one bitmap per piece, piece colour and square colour out of two
 * full-board images, then painting all 64 squares from the shared static position `p`.
 * Construction runs `init`, which first lets `wczytajObrazki` supply the images, then
 * `pobierzObraz` squares them and derives the square size `bok`, and only then slices the sprites.
 * `doDraw` walks every cell of `p.tab` and `rysujPole` picks the sprite by piece code and by
 * square parity.
 */
package pgn.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

/*
 * Widok wyswietlajacy plansze i bierki
 */
public class Szachy extends DrawingView {
	
	// nazwa bierki + kolor bierki + kolor pola
	// b - bialy; c - czarny: np goniecbc bialy goniec na czarnym polu
	private Bitmap skoczekbc;
	private Bitmap skoczekcc;
	private Bitmap skoczekcb;
	private Bitmap skoczekbb;
	private Bitmap pionbc;
	private Bitmap pioncc;
	private Bitmap pioncb;
	private Bitmap pionbb;
	private Bitmap krolbc;
	private Bitmap krolcc;
	private Bitmap krolcb;
	private Bitmap krolbb;
	private Bitmap hetmanbc;
	private Bitmap hetmancc;
	private Bitmap hetmancb;
	private Bitmap hetmanbb;
	private Bitmap goniecbc;
	private Bitmap gonieccc;
	private Bitmap gonieccb;
	private Bitmap goniecbb;
	private Bitmap wiezabc;
	private Bitmap wiezacc;
	private Bitmap wiezacb;
	private Bitmap wiezabb;
	private Bitmap poleb; // biale pole
	private Bitmap polec; // czarne pole
	private Bitmap pole;
	/**
	 * Static, so every view instance, and `setP` on any of them, shares and replaces the same
	 * position that `doDraw` reads.
	 */
	public static Pozycja p = new Pozycja(true);

	protected Bitmap board;
	protected Bitmap board2;

	public final void setP(Pozycja pozycja) {
		p = pozycja;
	}

	// szerokosc i wysokosc jednego pola
	public static int bok;

	public Szachy(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public Szachy(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Szachy(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void doDraw(Canvas c) {
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				rysujPole(i, j, c);
	}

	/**
	 * Hook run first in `init`; `board` and `board2` have to hold images once it returns, since
	 * `pobierzObraz` reads `board.getWidth()` and crops both.
	 */
	protected void wczytajObrazki(Context context) {
	}

	private void init(Context context) {
		wczytajObrazki(context);
		// Sprite slicing below depends on `bok` and on the squared images, so `pobierzObraz` must
		// run before it.
		pobierzObraz();

		// Bierce

		pionbb = Bitmap.createBitmap(board, 0, 6 * bok, bok, bok);
		// Each sprite is taken from the square that piece occupies in the starting layout of
		// `board`. For example, the white pawn on a dark square comes from column 1, row 6, where
		// (6+1) is odd.
		pionbc = Bitmap.createBitmap(board, bok, 6 * bok, bok, bok);
		pioncb = Bitmap.createBitmap(board, bok, bok, bok, bok);
		pioncc = Bitmap.createBitmap(board, 0, bok, bok, bok);

		goniecbb = Bitmap.createBitmap(board, 5 * bok, 7 * bok, bok, bok);
		goniecbc = Bitmap.createBitmap(board, 2 * bok, 7 * bok, bok, bok);
		gonieccb = Bitmap.createBitmap(board, 2 * bok, 0, bok, bok);
		gonieccc = Bitmap.createBitmap(board, 5 * bok, 0, bok, bok);

		skoczekbb = Bitmap.createBitmap(board, bok, 7 * bok, bok, bok);
		skoczekbc = Bitmap.createBitmap(board, 6 * bok, 7 * bok, bok, bok);
		skoczekcb = Bitmap.createBitmap(board, 6 * bok, 0, bok, bok);
		skoczekcc = Bitmap.createBitmap(board, bok, 0, bok, bok);

		wiezabb = Bitmap.createBitmap(board, 7 * bok, 7 * bok, bok, bok);
		wiezabc = Bitmap.createBitmap(board, 0, 7 * bok, bok, bok);
		wiezacb = Bitmap.createBitmap(board, 0, 0, bok, bok);
		wiezacc = Bitmap.createBitmap(board, 7 * bok, 0, bok, bok);

		hetmanbb = Bitmap.createBitmap(board, 3 * bok, 7 * bok, bok, bok);
		hetmancc = Bitmap.createBitmap(board, 3 * bok, 0, bok, bok);
		krolbc = Bitmap.createBitmap(board, 4 * bok, 7 * bok, bok, bok);
		krolcb = Bitmap.createBitmap(board, 4 * bok, 0, bok, bok);

		// Column 0 of rows 2 and 3 is empty in the starting layout, giving a bare light square
		// (2+0 even) and a bare dark square (3+0 odd).
		poleb = Bitmap.createBitmap(board, 0, bok * 2, bok, bok);
		polec = Bitmap.createBitmap(board, 0, bok * 3, bok, bok);

		// Kings and queens stand on only one square colour at the start, so their other-colour
		// sprites are cut from fixed cells of `board2` instead.
		krolbb = Bitmap.createBitmap(board2, bok * 7, bok * 7, bok, bok);
		krolcc = Bitmap.createBitmap(board2, bok * 7, 0, bok, bok);

		hetmanbc = Bitmap.createBitmap(board2, 4 * bok, 5 * bok, bok, bok);
		hetmancb = Bitmap.createBitmap(board2, 4 * bok, 4 * bok, bok, bok);
	}

	// ta metoda rysuje jedno pole, uzywana przez doDraw
	private void rysujPole(int i, int j, Canvas c) {
		if (i > 7 || i < 0 || j > 7 || j < 0)
			return;

		// Row `i` maps to y and column `j` to x, matching `Pozycja`, where e2 is `tab[6][4]`,
		// drawn at (4*bok, 6*bok).
		float a = bok * j;
		float b = bok * i;

		// An even `i+j` is a light square. For e2, 6+4=10 gives the light sprite, and `tab[0][0]`
		// (a8) is light as well.
		if (((i + j) & 1) == 0)
			pole = poleb;
		else
			pole = polec;

		// Any code not listed in the chain below draws nothing, so that square keeps whatever the
		// canvas already held.
		if (p.tab[i][j] == 0)
			c.drawBitmap(pole, a, b, null);

		else if (p.tab[i][j] == 1) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(pionbb, a, b, null);
			else
				c.drawBitmap(pionbc, a, b, null);
		} else if (p.tab[i][j] == -1) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(pioncb, a, b, null);
			else
				c.drawBitmap(pioncc, a, b, null);
		} else if (p.tab[i][j] == 3) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(skoczekbb, a, b, null);
			else
				c.drawBitmap(skoczekbc, a, b, null);
		} else if (p.tab[i][j] == -3) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(skoczekcb, a, b, null);
			else
				c.drawBitmap(skoczekcc, a, b, null);
		} else if (p.tab[i][j] == 4) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(goniecbb, a, b, null);
			else
				c.drawBitmap(goniecbc, a, b, null);
		} else if (p.tab[i][j] == -4) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(gonieccb, a, b, null);
			else
				c.drawBitmap(gonieccc, a, b, null);
		} else if (p.tab[i][j] == 5) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(wiezabb, a, b, null);
			else
				c.drawBitmap(wiezabc, a, b, null);
		} else if (p.tab[i][j] == -5) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(wiezacb, a, b, null);
			else
				c.drawBitmap(wiezacc, a, b, null);
		} else if (p.tab[i][j] == 9) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(hetmanbb, a, b, null);
			else
				c.drawBitmap(hetmanbc, a, b, null);
		} else if (p.tab[i][j] == -9) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(hetmancb, a, b, null);
			else
				c.drawBitmap(hetmancc, a, b, null);
		} else if (p.tab[i][j] == 10) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(krolbb, a, b, null);
			else
				c.drawBitmap(krolbc, a, b, null);
		} else if (p.tab[i][j] == -10) {
			if (((i + j) & 1) == 0)
				c.drawBitmap(krolcb, a, b, null);
			else
				c.drawBitmap(krolcc, a, b, null);
		}

		return;
	}

	// przycina obrazy planszy do kwadratu i wylicza rozmiar pola
	private void pobierzObraz() {
		int d = board.getWidth();

		// Both images are cropped to a `d`×`d` square measured from the width of `board`, so
		// `board2` must be at least that large.
		board = Bitmap.createBitmap(board, 0, 0, d, d);
		board2 = Bitmap.createBitmap(board2, 0, 0, d, d);

		// Unsigned shift by 3 divides by 8. A 480-pixel-wide image gives `bok` = 60, and any
		// remainder pixels at the right and bottom are left unused.
		bok = d >>> 3;
	}

}
