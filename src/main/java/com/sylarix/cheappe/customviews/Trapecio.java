package com.sylarix.cheappe.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylarix.cheappe.R;

public class Trapecio extends View{
    private Paint p;
    private Path path;
    private int h,w;

    private int porcentageTop;
    private int porcentageBottom;
    private int color;

    public Trapecio(Context context){
        super(context);
        setFocusable(true);
        porcentageTop = 66;
        porcentageBottom = 33;
        color = Color.WHITE;

        init();
    }

    public Trapecio(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SmartTank,0, 0);
        // Styleable indexes 3 and 4 are the top and bottom widths, as percentages of the view
        // width.
        porcentageTop = a.getInt(3, 66);
        porcentageBottom = a.getInt(4, 33);
        color = a.getColor(2, Color.WHITE);

        a.recycle();

        init();
    }

    private void init(){
        path = new Path();
        p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        w = canvas.getWidth();
        h = canvas.getHeight();

        // With w = 300 and the defaults, the top edge ends at x = 198 and the bottom edge at x =
        // 99.
        int posArriba = w * porcentageTop / 100;
        int posAbaixo = w * porcentageBottom / 100;

        // The path is emptied first, so each frame draws only this frame's shape. With no moveTo
        // the contour starts at (0,0), so the filled shape is (0,0), top point, bottom point, (0,h).
        path.reset();
        path.lineTo(posArriba, 0);
        path.lineTo(posAbaixo, h);
        path.lineTo(0, h);

        path.close();

        // finally we draw the path
        canvas.drawPath(path, p);

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                int[] location = { 0, 0 };

                this.getLocationOnScreen(location);

                // Screen X and Y minus the view's left and top on screen give X and Y inside the view.
                float x = ev.getRawX() - location[0];
                float y = ev.getRawY() - location[1];

                // w and h are the sizes saved by the last onDraw.
                int posArriba = w * porcentageTop / 100;
                int posAbaixo = w * porcentageBottom / 100;

                // The click only counts when it falls to the right of the slanted edge
                float diferencia = posArriba - posAbaixo;
                // X of the slanted edge at height y: with 198 and 99, y = h/2 gives 198 - 99 * 0.5
                // = 148.5.
                float posLimite = posArriba - (diferencia * y / h);

                if (x > posLimite) {
                    this.performClick();
                    return true;
                }
            break;
        }
        // Returning false, including for a down event left of the edge, lets the touch go to views
        // underneath.
        return false;
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        super.performClick();
        return true;
    }
}
