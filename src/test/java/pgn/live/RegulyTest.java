/*
 * Unit tests of Pozycja's lookup and playing of moves written as in PGN, and of Partia's tag and
 * title handling, with no activity or network. graj turns each move into coordinates with findMove
 * and applies them: a result of four numbers is a plain move, five a promotion. tab is indexed by
 * row then column, row 0 being Black's back rank; White pieces are positive and Black ones
 * negative.
 */
package pgn.live;

import static org.junit.Assert.*;

import org.junit.Test;

/** The PGN rules that Browser's parsing rests on, played the way Browser plays them. */
public class RegulyTest {

	private static Pozycja graj(Pozycja p, String... ruchy) {
		for (String ruch : ruchy) {
			int[] wsp = p.findMove(ruch);
			// The move text is the failure message, naming the move that was not found.
			assertNotNull(ruch, wsp);
			if (wsp.length == 4)
				p.wykonajRuch(wsp[0], wsp[1], wsp[2], wsp[3]);
			else
				p.ruchPromocyjny(wsp[0], wsp[1], wsp[2], wsp[3], wsp[4]);
		}
		return p;
	}

	/** A board with the kings on e1 and h8 and White to move. */
	private static Pozycja pusta() {
		Pozycja p = new Pozycja();
		// A fresh array clears the starting pieces, leaving only the two kings.
		p.tab = new int[8][8];
		p.tab[7][4] = 10;
		p.tab[0][7] = -10;
		return p;
	}

	@Test
	public void castlesBothWays() {
		Pozycja p = graj(new Pozycja(), "e4", "e5", "Nf3", "d6", "Bc4", "Be6", "O-O", "Qd7", "d3", "Nc6", "Nc3", "O-O-O");
		assertArrayEquals(new int[] { 0, 5, 10, 0 }, java.util.Arrays.copyOfRange(p.tab[7], 4, 8));
		assertArrayEquals(new int[] { 0, 0, -10, -5, 0 }, java.util.Arrays.copyOfRange(p.tab[0], 0, 5));
		// A check or mate mark after castling is ignored.
		assertArrayEquals(new int[] { 4, 6, 7, 7 }, new Pozycja().findMove("O-O#"));
	}

	@Test
	public void promotesAndTakesEnPassant() {
		Pozycja p = pusta();
		p.tab[1][0] = 1;
		p.tab[0][1] = -5;
		p.tab[6][7] = -1;
		// The pawn takes the rook on b8 and becomes a knight (3); Black's h-pawn becomes a queen
		// (-9).
		graj(p, "axb8=N", "h1=Q");
		assertEquals(3, p.tab[0][1]);
		assertEquals(-9, p.tab[7][7]);

		p = graj(new Pozycja(), "e4", "a6", "e5", "d5", "exd6");
		assertEquals(1, p.tab[2][3]);
		// En passant: the pawn lands on d6 and the passed pawn on d5 is removed.
		assertEquals(0, p.tab[3][3]);
		p = graj(new Pozycja(), "a3", "d5", "a4", "d4", "e4", "dxe3");
		assertEquals(-1, p.tab[5][4]);
		assertEquals(0, p.tab[4][4]);
	}

	@Test
	public void disambiguatesByFileAndRank() {
		Pozycja p = graj(new Pozycja(), "d4", "d5", "Nf3", "Nf6", "e3", "e6", "Nbd2");
		assertEquals(3, p.tab[6][3]);
		assertEquals(3, p.tab[5][5]);
		p = pusta();
		p.tab[7][0] = 5;
		p.tab[3][0] = 5;
		// The rank digit picks the rook on a1 over the one on a5.
		graj(p, "R1a3");
		assertEquals(5, p.tab[5][0]);
		assertEquals(0, p.tab[7][0]);
		assertEquals(5, p.tab[3][0]);
	}

	@Test
	public void skipsPinnedPieceAndStopsAtResult() {
		Pozycja p = pusta();
		p.tab[6][3] = 3; // d2, pinned by the bishop on b4
		p.tab[7][6] = 3; // g1
		p.tab[4][1] = -4;
		// The d2 knight is pinned against the king on e1, so Nf3 must come from g1.
		graj(p, "Nf3");
		assertEquals(3, p.tab[6][3]);
		assertEquals(0, p.tab[7][6]);
		// A result token is not a move and gives null.
		assertNull(p.findMove("1-0"));
	}

	@Test
	public void partiaReadsTagsAndTitles() {
		Partia partia = new Partia();
		String naglowek = "Live\"]\n[White \"Anand\"]\n[Black \"A very long name indeed\"]\n";
		partia.wstaw(naglowek, Partia.white);
		partia.wstaw(naglowek, Partia.black);
		partia.polRuchy = new String[] { "", " e4 e5 ", " Nf3 *" };
		for (int i = 0; i < 4; i++)
			partia.pozycje.add(new Pozycja());
		// With these tags the Black name is cut to "A very long name"; the move shown is the last
		// one.
		assertEquals("Anand-A very long name 2.Nf3", partia.tytul());
		// Index 2 is Black's first reply, numbered 1...e5; index 0, the start, gives an empty
		// text.
		assertEquals("1...e5", partia.aktRuch(2).toString());
		assertEquals("", partia.aktRuch(0).toString());
	}
}
