/*
 * A Szachy view that differs only in the board pictures it loads: kboard and kboard2 from the app
 * resources.
 */
package pgn.live;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

public class KindleMale extends Szachy {

	public KindleMale(Context context) {
		super(context);
	}
	public KindleMale(Context context, AttributeSet attrs)
    {
		super(context, attrs);
    }

    public KindleMale(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
    }

	@Override
	protected void wczytajObrazki(Context context) {
		// Fills the inherited board and board2 fields, which Szachy draws from.
		board = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.kboard)).getBitmap();
		board2 = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.kboard2)).getBitmap();
	}

}
