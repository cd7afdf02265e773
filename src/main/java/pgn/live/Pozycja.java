package pgn.live;

public class Pozycja {

	public int bezBicia;
	public int licznik;
	private String roszk = "O-O";
	private String roszd = "O-O-O";

	public boolean bicie = false;

	/*
	 * Plansza będzie macierzą co zawiera liczby całkowite 0 - pole puste, 1/-1 -
	 * pion biały/czarny 3/-3 - skoczek biały/czarny 4/-4 - goniec biały/czarny
	 * 5/-5 - wieża biała/czarna 9/-9 - hetman biały/czarny 10 / -10 - król
	 * biały/czarny
	 * 
	 * Układ współrzędnych np. e2 to [6][4] etc.
	 */
	public int[][] tab;

	/*
	 * Wspolrzedne ostatniego ruchu: Ap/Bp - kolumna/wiersz pola startowego,
	 * ap/bp - kolumna/wiersz pola docelowego
	 */
	public int Ap;
	public int Bp;
	public int ap;
	public int bp;
	public boolean ruch;
	private boolean roszkb;
	private boolean roszdb;
	private boolean roszkc;
	private boolean roszdc;
	private boolean color;

	// konstruktor
	public Pozycja() {
		init();
	}

	// kopiujący konstruktor
	public Pozycja(Pozycja p) {
		// This gives an 8x8 array filled with zeros, so every square starts empty.
		tab = new int[8][8];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				tab[i][j] = p.tab[i][j];
			}
		}
		Ap = p.Ap;
		Bp = p.Bp;
		ap = p.ap;
		bp = p.bp;
		ruch = p.ruch;
		roszkb = p.roszkb;
		roszdb = p.roszdb;
		roszkc = p.roszkc;
		roszdc = p.roszdc;
	}

	public Pozycja(boolean kolor) {
		/*
		 * ustawienie poczatkowe; przy widoku od strony czarnych krol i hetman
		 * zamieniaja sie miejscami
		 */
		init();
		ruch = kolor;
		color = kolor;
		if (!kolor) {
			tab[0][3] = -10;
			tab[7][3] = 10;
			tab[0][4] = -9;
			tab[7][4] = 9;
		}
	}

	public final void init() {
		bezBicia = 0;
		// licznik starts at 1 and grows by one for every move made by either side.
		licznik = 1;
		tab = new int[8][8];
		Ap = -1;
		Bp = -1;
		ap = -1;
		bp = -1;
		ruch = true;
		roszkb = true;
		roszdb = true;
		roszkc = true;
		roszdc = true;
		for (int i = 0; i < 8; i++) {
			tab[1][i] = -1;
			tab[6][i] = 1;
		}
		tab[0][0] = -5;
		tab[7][0] = 5;
		tab[0][1] = -3;
		tab[7][1] = 3;
		tab[0][2] = -4;
		tab[7][2] = 4;
		tab[0][3] = -9;
		tab[7][3] = 9;
		tab[0][4] = -10;
		tab[7][4] = 10;
		tab[0][5] = -4;
		tab[7][5] = 4;
		tab[0][6] = -3;
		tab[7][6] = 3;
		tab[0][7] = -5;
		tab[7][7] = 5;
	}

	/**
	 * porównuje 2 pozycje
	 */
	public boolean equals(Pozycja p) {
		if (ruch == p.ruch) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (tab[i][j] != p.tab[i][j]) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	// funkcja pomocnicza
	public final int modul(int x) {
		if (x < 0) {
			return -x;
		} else {
			return x;
		}
	}

	public final int min(int x, int y) {
		if (x > y) {
			return y;
		} else {
			return x;
		}
	}

	public final int max(int x, int y) {
		if (x < y) {
			return y;
		} else {
			return x;
		}
	}

	/*
	 * funkcja sprawdzajaca, czy ruch bierki jest legalny: A,B - kolumna i
	 * wiersz pola startowego, a,b - kolumna i wiersz pola docelowego
	 * 
	 * nie sprawdza jedynie, czy król ruszy się w nie atakowane pole, to jest
	 * sprawdzane przy ostatecznym wykonywaniu ruchu
	 */
	public final boolean dobry(int A, int a, int B, int b) {
		boolean result;
		if (A > 7 || A < 0 || a > 7 || a < 0 || B > 7 || B < 0 || b > 7
				|| b < 0)
			result = false;
		else if (tab[B][A] == 0) // czy pole startowe jest puste
			result = false;
		else if (A == a && B == b) // czy ruch nie konczy sie na polu startowym
			result = false;
		else if (tab[B][A] < 0 && ruch)
			// czy może ruszać białymi
			result = false;
		else if (tab[B][A] > 0 && !ruch)
			// czy może ruszać czarnymi
			result = false;
		else if (tab[B][A] * tab[b][a] > 0)
			// czy bije własnego
			result = false;
		else {
			/* blok dobrego przejścia */
			/*
			 * jeśli w lini od zajmowanej pozycji do wybranej itp. wieżii jest
			 * inna figura to przejście niedobre
			 */
			if (A == a) {
				int i;
				int max;
				int min;
				max = max(B, b);
				min = min(B, b);
				for (i = min + 1; i < max; i++) {
					if (tab[i][a] != 0) {
						return false;
					}
				}
			}
			if (B == b) {
				int i;
				int max;
				int min;
				max = max(A, a);
				min = min(A, a);
				for (i = min + 1; i < max; i++) {
					if (tab[b][i] != 0) {
						return false;
					}
				}
			}
			if (modul(A - a) == modul(B - b)) {
				int ita;
				int itb;
				int a1;
				int b1;
				ita = itb = -1;
				if (A < a) {
					ita = 1;
				}
				if (B < b) {
					itb = 1;
				}
				b1 = B + itb;
				a1 = A + ita;
				while (a1 != a) {
					if (tab[b1][a1] != 0) {
						return false;
					}
					a1 += ita;
					b1 += itb;
				}
			}
			/* sprawdzaem specyfikę króla */
			if (modul(tab[B][A]) == 10) {
				if (modul(B - b) > 1 || modul(A - a) > 2)
					return false;
				if (modul(A - a) == 2) {
					if (modul(B - b) == 1)
						return false;
					if (tab[b][a] != 0)
						return false;
				}
			}
			/* ruchy gonca, wiezy, hetmana i skoczka */
			if (modul(tab[B][A]) == 4 && modul(A - a) != modul(B - b))
				return false;
			if (modul(tab[B][A]) == 5 && A != a && B != b)
				return false;
			if (modul(tab[B][A]) == 9 && A != a && B != b
					&& modul(A - a) != modul(B - b))
				return false;
			if (modul(tab[B][A]) == 3 && (modul(A - a) != 2 || modul(B - b) != 1)
					&& (modul(B - b) != 2 || modul(A - a) != 1))
				return false;
			/*
			 * ruchy pionow, razem z biciem w przelocie
			 */
			if (tab[B][A] == 1) {
				if (b >= B)
					return false;
				if (modul(A - a) > 1)
					return false;
				if (modul(B - b) > 2)
					return false;
				if (B == b + 2) {
					if (B != 6 || tab[b][a] != 0)
						return false;
					else if (A != a)
						return false;
				}
				if (B == b + 1) {
					if (A == a && tab[b][a] != 0)
						return false;
					// En passant: a diagonal pawn move onto an empty square is allowed only if the
					// last move was a two-square black pawn advance from row 1 to row 3, in the
					// target column, ending directly behind the target square.
					if (A != a && tab[b][a] == 0
							&& (Bp != 1 || bp != 3))
						return false;
					if (A != a && tab[b][a] == 0) {
						if (Ap == ap && a == ap
								&& tab[bp][ap] == -1
								&& b == (bp - 1))
							;
						else
							return false;
					}
				}
			}
			if (tab[B][A] == -1) {
				if (b <= B)
					return false;
				if (modul(A - a) > 1)
					return false;
				if (modul(B - b) > 2)
					return false;
				if (B == b - 2) {
					if (B != 1 || tab[b][a] != 0)
						return false;
					else if (A != a)
						return false;
				}
				if (B == b - 1) {
					if (A == a && tab[b][a] != 0)
						return false;
					// This mirrors the white rule: the last move must be a white pawn advance from
					// row 6 to row 4 in the target column.
					if (A != a && tab[b][a] == 0
							&& (Bp != 6 || bp != 4))
						return false;
					if (A != a && tab[b][a] == 0) {
						if (Ap == ap && a == ap
								&& tab[bp][ap] == 1
								&& b == (bp + 1))
							;
						else
							return false;
					}
				}
			}
			result = true;
		}
		return result;
	}

	/*
	 * czy roszada jest niedozwolona?
	 */
	public final boolean zlaRoszada(int A, int a, int B, int b) {
		int figure;
		// Returns true when the castling is not allowed and false for any move that is not
		// castling. The king may not be in check now, on the square it crosses, or on the target
		// square.
		if (modul(tab[B][A]) == 10 && modul(A - a) == 2) {
			if (tab[b][a] != 0 || szach(!ruch))
				return true;
			else {
				/* krol na polu posrednim */
				Pozycja pom = new Pozycja(this);
				figure = tab[B][A];
				pom.tab[B][A] = 0;
				// The midpoint of the king's start and target columns is the square it crosses,
				// e.g. (4 + 6) >>> 1 = 5.
				pom.tab[b][(a + A) >>> 1] = figure;
				if (pom.szach(!ruch))
					return true;
				else if (tab[B][A] == 10
						&& ((a > A && A == 4 || a < A && A == 3) ? !roszkb
								: (!roszdb || (A == 4 && tab[B][1] != 0)
										|| (A == 3 && tab[B][6] != 0)))
						|| tab[B][A] == -10
						&& ((a > A && A == 4 || a < A && A == 3) ? !roszkc
								: (!roszdc || (A == 4 && tab[B][1] != 0)
										|| (A == 3 && tab[B][6] != 0))))
					return true;
			}
		}
		return false;
	}

	/*
	 * sprawdza czy szach
	 */

	public final boolean szach(boolean move) { // true = białe szachują czarnego króla
		Pozycja p = new Pozycja(this);
		p.ruch = move;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 8; k++) {
					if (p.tab[j][i] == 0)
						break;
					for (int l = 0; l < 8; l++) {
						if ((modul(p.tab[l][k]) == 10)
								&& (p.dobry(i, k, j, l))) {
							// Czy dobre dla króla?
							if (((move) && (p.tab[l][k] == -10))
									|| ((!move) && (p.tab[l][k] == 10)))
								return true;
						}
					}
				}
			}
		}
		return false;
	}

	/*
	 * ruch ma ładnie działać, zakładam, że dane przekazane są prawidłowe
	 */
	public final void wykonajRuch(int A, int a, int B, int b) {
		licznik++;
		bicie = false;
		// Capture is detected before the target square is overwritten. bezBicia is reset by
		// any pawn move or capture.
		if (tab[b][a] != 0)
			bicie = true;
		if (modul(tab[B][A]) == 1 || tab[b][a] != 0) {
			bezBicia = 0;
		} else {
			bezBicia++;
		}
		tab[b][a] = tab[B][A];
		tab[B][A] = 0;
		/* promocja */
		if (tab[b][a] == 1 && b == 0)
			tab[b][a] = 9;
		if (tab[b][a] == -1 && b == 7)
			tab[b][a] = -9;
		/* odbiera prawo do roszady po ruchu na pole krola lub naroznik */
		if (a == 4) {
			if (b == 7) {
				roszkb = false;
				roszdb = false;
			}
			if (b == 0) {
				roszkc = false;
				roszdc = false;
			}
		}
		sprawdzRog(a, b);
		sprawdzRog(A, B);
		/*
		 * jeśli roszada, to od razu przestawia też wieżę
		 */
		if (modul(tab[b][a]) == 10 && modul(A - a) == 2) {
			// 5 * (king / 10) gives 5 for the white king and -5 for the black king, so the
			// rook keeps the king's colour.
			tab[b][(a + A) >>> 1] = 5 * (tab[b][a] / 10);
			if (A > a)
				tab[b][0] = 0;
			else
				tab[b][7] = 0;
		}
		/*
		 * bicie w przelocie
		 */
		if (tab[b][a] == 1 && tab[b + 1][a] == -1)
			if (Ap == a && ap == a && Bp == 1
					&& bp == 3 && bp == B) {
				tab[b + 1][a] = 0;
			}
		if (tab[b][a] == -1 && tab[b - 1][a] == 1)
			if (bp == B && Ap == a && ap == a
					&& Bp == 6 && bp == 4) {
				tab[b - 1][a] = 0;
			}
		/*
		 * zmienia kolejność stron
		 */
		ruch = !ruch;
		Ap = A;
		ap = a;
		Bp = B;
		bp = b;
	}

	/*
	 * sprawdza czy ruch poprawny
	 * (uwzględnia szach własnego króla i niedozwoloną roszadę)
	 */
	public final boolean poprawny(int A, int a, int B, int b) {
		// The move is played on a copy. After it, p.ruch is the opponent, so p.szach(p.ruch) asks
		// whether the opponent now attacks the mover's king.
		Pozycja p = new Pozycja(this);
		if (dobry(A, a, B, b)) {
			p.wykonajRuch(A, a, B, b);
			if (!p.szach(p.ruch) && !zlaRoszada(A, a, B, b))
				return true;
		}
		return false;
	}

	/*
	 * ruch promocyjny
	 */
	public final void ruchPromocyjny(int A, int a, int B, int b, int figura) {
		// figura: Q - 9; R -5; B - 4; N - 3;
		licznik++;
		bezBicia = 0;
		int old = tab[b][a];
		bicie = old != 0;
		if (tab[B][A] == 1 && b == 0)
			tab[b][a] = figura;
		else if (tab[B][A] == -1 && b == 7)
			tab[b][a] = -figura;
		tab[B][A] = 0;
		sprawdzRog(a, b);
		ruch = !ruch;
		Ap = A;
		ap = a;
		Bp = B;
		bp = b;
	}

	/**
	 * In the black-side view the king and queen are swapped, so column 0 is the king-side corner.
	 * A move from or onto a corner removes that rook's castling right.
	 */
	private void sprawdzRog(int a, int b) {
		if (a == 0) {
			if (b == 7) {
				if (color)
					roszdb = false;
				else
					roszkb = false;
			}
			if (b == 0) {
				if (color)
					roszdc = false;
				else
					roszkc = false;
			}
		}
		if (a == 7) {
			if (b == 7) {
				if (color)
					roszkb = false;
				else
					roszdb = false;
			}
			if (b == 0) {
				if (color)
					roszkc = false;
				else
					roszdc = false;
			}
		}
	}

	public int[] findMove(String move) {
		// zwraca { A, a, B, b } lub { A, a, B, b, promocja }; null gdy ruch nierozpoznany
		String mov = move.replaceAll("[x\\+#]", "");
		int prom = 0;
		int piece;
		int A, B, a, b;
		int i = mov.indexOf("=");
		if (i > -1) {
			switch (mov.charAt(i + 1)) {
			case 'Q':
				prom = 9;
				break;
			case 'R':
				prom = 5;
				break;
			case 'B':
				prom = 4;
				break;
			case 'N':
				prom = 3;
				break;
			default:
				prom = 9;
			}
			mov = mov.substring(0, i);
		}
		char[] chars = mov.toCharArray();
		if (chars.length == 0 || chars[0] < 'A' || chars[0] > 'z')
			return null;
		int size = chars.length;
		if (size < 2)
			return null;
		if (mov.equals(roszk)) {
			if (ruch)
				return new int[] { 4, 6, 7, 7 };
			else
				return new int[] { 4, 6, 0, 0 };
		}
		if (mov.equals(roszd)) {
			if (ruch)
				return new int[] { 4, 2, 7, 7 };
			else
				return new int[] { 4, 2, 0, 0 };
		}
		// Square text becomes indices: '1' maps to row 7 and 'a' to column 0, e.g. "e4" gives a =
		// 4, b = 4.
		b = 7 - (chars[size - 1] - '1');
		a = chars[size - 2] - 'a';
		if (a < 0 || a > 7)
			return null;
		if (size == 2) {
			/* ruch piona */
			A = a;
			if (ruch) {
				if (b > 6)
					return null;
				// A bare target square is a pawn push. If no pawn of the side to move stands one
				// row behind the target, a double step is assumed.
				if (tab[b + 1][A] == 1)
					B = b + 1;
				else
					B = b + 2;
			} else {
				if (b < 2)
					return null;
				if (tab[b - 1][A] == -1)
					B = b - 1;
				else
					B = b - 2;
			}
			return prom == 0 ? new int[] { A, a, B, b } : new int[] { A, a, B,
					b, prom };
		}
		/* biście */
		if (chars[0] >= 'a' && chars[0] <= 'h') {
			// A move starting with a file letter is a pawn capture. The start row is one row
			// behind the target from the mover's side.
			A = chars[0] - 'a';
			B = b + 1;
			if (!ruch)
				B -= 2;
			return prom == 0 ? new int[] { A, a, B, b } : new int[] { A, a, B,
					b, prom };
		}
		switch (chars[0]) {
		case 'N':
			piece = 3;
			break;
		case 'B':
			piece = 4;
			break;
		case 'R':
			piece = 5;
			break;
		case 'Q':
			piece = 9;
			break;
		case 'K':
			piece = 10;
			break;
		// Any unknown letter is treated as a king move.
		default:
			piece = 10;
		}
		if (!ruch)
			piece = -piece;
		// With no disambiguation, the first piece of the right type whose move passes poprawny is
		// returned.
		if (size == 3) {
			/* ruch figury */
			for (i = 0; i < 8; i++)
				for (B = 0; B < 8; B++) {
					if (tab[B][i] == piece && poprawny(i, a, B, b))
						return new int[] { i, a, B, b };
				}
		}
		/* rozróżnienie po kolumnie albo po wierszu pola startowego */
		if (chars[1] >= 'a' && chars[1] <= 'h') {
			A = chars[1] - 'a';
			for (i = 0; i < 8; i++) {
				if (tab[i][A] == piece && poprawny(A, a, i, b))
					return new int[] { A, a, i, b };
			}
		} else {
			B = 7 - (chars[1] - '1');
			for (i = 0; i < 8; i++) {
				if (tab[B][i] == piece && poprawny(i, a, B, b))
					return new int[] { i, a, B, b };
			}
		}
		return null;
	}
}
