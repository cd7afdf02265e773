/*
 * A Szachy view that differs only in the board pictures it loads: board and board2 from the app
 * resources.
 */
package pgn.live;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class KindleSzachy extends Szachy {

	public KindleSzachy(Context context) {
		super(context);
	}
	public KindleSzachy(Context context, AttributeSet attrs)
    {
		super(context, attrs);
    }

    public KindleSzachy(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
    }
	@Override
	protected void wczytajObrazki(Context context) {
		// Fills the inherited board and board2 fields, which Szachy draws from.
		board = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.board)).getBitmap();
		board2 = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.board2)).getBitmap();
	}
}
