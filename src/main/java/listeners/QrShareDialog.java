/*
 * Shows a dialog that draws an equalizer share card into a bitmap: a rounded panel holding a
 * seven-band grid with a filled gain curve, frequency labels, a typed name, the device name, a
 * message, and a QR code with a small logo. Callers must fill activity, deviceName and the three
 * gain arrays through the setters first. setupButtons wires the views, and both the name text and
 * the dropdown's selected tag feed every createQrBitmap call. createQrBitmap lays everything out
 * on a 320 by 375 reference grid scaled to the requested width. onStart asks for storage
 * permission on older Android versions, and onStop cancels bandTask.
 */
package listeners;

import app.listeners.ClickDispatcher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.equalizersharing.EqualizerQRShareStyleDropdownButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.rennorio.internal.DelayedAction;

import app.lifecycle.IndexedClickListener;

import app.widget.CurveHelper;

import dialog.BaseDialog;

import ui.dialogs.EqualizerGraph;
import ui.dialogs.ThemeColor;

import handlers.ViewClickListener;

import lorvevel.listeners.AncLogHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimerTask;

public class QrShareDialog extends BaseDialog
{
    public static final int DEFAULT_FLAG = 0;
    /**
     * Set in setupButtons, and given a freshly drawn card after every edit of the name field.
     */
    public ImageView qrImageView;

    /**
     * Its selected tag picks the card colours in createQrBitmap: tag 0 gives the black scheme and
     * any other tag the white one. setupButtons starts it at tag 0.
     */
    public EqualizerQRShareStyleDropdownButton styleDropdown;

    /**
     * Drawn in gold below the typed name and handed on to build the QR payload; null is drawn as
     * an empty label.
     */
    public String deviceName;
    /**
     * Its current text is the bold name drawn on the card, wrapped to the name column.
     */
    public EditText nameEditText;

    /**
     * Per-band gains widened from signed bytes by the setters. createQrBitmap reads the first
     * seven entries of each, so all three arrays must be set, with at least seven entries, before
     * a card is drawn.
     */
    public int[] minGains, maxGains, currentGains;

    /**
     * Used by onStart for the permission request, so it must be assigned before the dialog starts.
     */
    public Activity activity;

    /** The colour of the card's curve, labels and header. */
    public ThemeColor palette = ThemeColor.VOCA;

    /** Told when the dialog goes away. */
    public DialogInterface.OnDismissListener eventDispatcher;

    /** A pending task of the dialog, cancelled when it stops. */
    public TimerTask bandTask;

    @Override
    public final void onStart()
    {
        super.onStart();

        // A Handler created here is bound to the calling thread's looper, so the DelayedAction
        // runs on that thread 100 ms after start.
        new Handler().postDelayed(new DelayedAction(2, this), 100);

        // Only below Android 11 is WRITE_EXTERNAL_STORAGE checked. When it is not granted, it is
        // requested through the activity field with request code 1. A null context skips the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            Context context = getContext();
            if (context != null && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    @Override
    public final void onStop()
    {
        super.onStop();

        if (bandTask != null)
        {
            bandTask.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Runs after the base class has handled the dismiss; with no listener assigned nothing
        // more happens.
        if (eventDispatcher != null)
        {
            eventDispatcher.onDismiss(dialog);
        }
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.dialog_equalizer_qr_share;
    }

    /**
     * Looks up the views in contentView, tints the root's first child with the palette colour and
     * attaches the listeners, so contentView must already be inflated from getLayoutId's layout.
     */
    @Override
    public final void setupButtons()
    {
        ((ViewGroup) contentView).getChildAt(0).setBackgroundColor(palette.color(requireContext()));
        qrImageView = contentView.findViewById(R.id.shareImageView);

        nameEditText = contentView.findViewById(R.id.nameEditText);
        // Each finished edit rebuilds the whole card at the image view's current width, so the
        // typed name shows on the card at once.
        nameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                qrImageView.setImageBitmap(createQrBitmap(qrImageView.getWidth()));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });

        styleDropdown = contentView.findViewById(R.id.styleDropdownButton);
        // The dropdown takes the same palette as the card, and tag 0 keeps the black scheme until
        // the user picks another.
        styleDropdown.setFlavor(palette);
        styleDropdown.setSelectedTag(0);
        styleDropdown.setOnExpandListener(new EqualizerEventDispatcher(3, this));
        styleDropdown.setOnClickListener(new IndexedClickListener(4, this));

        contentView.findViewById(R.id.shareButton).setOnClickListener(new ClickDispatcher(11, this));

        contentView.findViewById(R.id.saveButton).setOnClickListener(new ViewClickListener(14, this));
    }

    /**
     * Copies each signed byte into a new int array, so values stay in -128..127; for example, byte
     * -6 becomes int -6. A new array is made on each call, so arrays handed out earlier keep their
     * old values.
     */
    public final void setMaxGains(byte[] maxGains)
    {
        this.maxGains = new int[maxGains.length];

        for (int i = 0; i < maxGains.length; i++)
        {
            this.maxGains[i] = maxGains[i];
        }
    }

    /**
     * Same byte-to-int widening as setMaxGains, here for each band's lower bound.
     */
    public final void setMinGains(byte[] minGains)
    {
        this.minGains = new int[minGains.length];
        for (int i = 0; i < minGains.length; i++)
        {
            this.minGains[i] = minGains[i];
        }
    }

    /**
     * Same widening again, for the gains the curve actually plots.
     */
    public final void setCurrentGains(byte[] currentGains)
    {
        this.currentGains = new int[currentGains.length];
        for (int i = 0; i < currentGains.length; i++)
        {
            this.currentGains[i] = currentGains[i];
        }
    }

    /**
     * Builds a new ARGB bitmap of the card and returns it. Every position is a reference value on
     * the 320-wide grid multiplied by s. An EqualizerGraph holds the data and supplies drawLabel
     * and buildCurve. size must be at least 25, so that the scaled 13-unit logo height truncates
     * to at least one pixel for Bitmap.createBitmap.
     */
    public final Bitmap createQrBitmap(int size)
    {
        // Scale from the 320-unit layout: size 640 gives s = 2 and a 640 by 750 bitmap.
        final float s = size / 320f;

        EqualizerGraph overlay = new EqualizerGraph(this.getContext());
        overlay.minGains = minGains;
        overlay.maxGains = maxGains;
        overlay.presetGains = currentGains;
        overlay.centerLabel = deviceName != null ? deviceName : "";
        overlay.scale = s;
        overlay.colorScheme = (styleDropdown.getSelectedTag() == 0) ? EqualizerGraph.ColorScheme.BLACK : EqualizerGraph.ColorScheme.WHITE;
        overlay.palette = palette;
        overlay.leftLabel = nameEditText.getText().toString();
        // rightLabel is the text encoded into the QR code further down; it is never drawn as text.
        overlay.rightLabel = AncLogHelper.concatStrings("xround-eq:2:", deviceName);
        final float DEFAULT_HEIGHT = 375f;
        final float DEFAULT_WIDTH = 320f;

        final float width = s * DEFAULT_WIDTH;
        final float height = s * DEFAULT_HEIGHT;
        // The graph receives the card's pixel width and height through these two fields.
        overlay.minValue = width;
        overlay.maxValue = height;

        // The sizes are truncated to int: size 641 gives s = 2.003125, and 375 times that is
        // 751.17, so the bitmap is 641 by 751.
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint  backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(overlay.colorScheme == EqualizerGraph.ColorScheme.BLACK ? Color.BLACK : Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        final float DEFAULT_BACKGROUND_RADIUS = 6f;
        // Fills the whole card with rounded corners of 6 reference units, which is 12 px at s = 2.
        canvas.drawRoundRect(0, 0, width, height, s * DEFAULT_BACKGROUND_RADIUS, s * DEFAULT_BACKGROUND_RADIUS, backgroundPaint);

        final float DEFAULT_GRAPH_LEFT = 48.6f;
        final float DEFAULT_GRAPH_TOP = 21f;

        final float DEFAULT_GRAPH_HEIGHT = 171.4f;
        final float DEFAULT_STROKE_WIDTH = 4.7f;
        final float DEFAULT_MARGIN_HORIZONTAL = 38.0f;

        // Graph box in reference units: left 48.6, top 21, height 171.4, with bands 38 apart, so
        // the seventh band sits at 48.6 + 6 × 38 = 276.6.
        float graphLeft = s * DEFAULT_GRAPH_LEFT;
        float graphTop = s * DEFAULT_GRAPH_TOP;
        float graphHeight = s * DEFAULT_GRAPH_HEIGHT;
        float strokeWidth = s * DEFAULT_STROKE_WIDTH;
        float xSpacing = s * DEFAULT_MARGIN_HORIZONTAL;
        Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int gold = overlay.context.getResources().getColor(R.color.gold, null);

        // Black cards get dark grey grid lines; white cards get the gold resource colour at alpha
        // 20 of 255, about 8 percent.
        gridPaint.setColor(overlay.colorScheme == EqualizerGraph.ColorScheme.BLACK
                ? Color.rgb(0x26, 0x26, 0x26)
                : Color.argb(20, Color.red(gold), Color.green(gold), Color.blue(gold)));

        gridPaint.setStrokeWidth(strokeWidth);

        gridPaint.setStyle(Paint.Style.STROKE);
        float x;
        // One vertical line per band, for i = 0 to 6, running from the graph top to the graph
        // bottom; the bound of 7 fixes the band count.
        for (int i=0; i<7; i++)
        {
            x = i*xSpacing+graphLeft;

            canvas.drawLine(x, graphTop, x, graphTop+graphHeight, gridPaint);
        }

        final float DEFAULT_H_LABEL_LEFT1 = 48.6f;
        final float DEFAULT_H_LABEL_LEFT2 = 162.8f;
        final float DEFAULT_H_LABEL_LEFT3 = 277.0f;

        // The three labels sit over the first band, near the fourth (162.8 against 162.6) and near
        // the seventh (277.0 against 276.6).
        overlay.drawLabel(canvas, s * DEFAULT_H_LABEL_LEFT1, overlay.context.getString(R.string.low_frequency));

        overlay.drawLabel(canvas, s * DEFAULT_H_LABEL_LEFT2, overlay.context.getString(R.string.medium_frequency));

        overlay.drawLabel(canvas, s * DEFAULT_H_LABEL_LEFT3, overlay.context.getString(R.string.high_frequency));

        float y;
        overlay.anchorPoints = new ArrayList<>();
        PointF anchor;
        // Each anchor's y is how far the current gain lies below the band's maximum, as a fraction
        // of the band's range. With max 12, min -12 and current 0, the fraction is 12/24 = 0.5,
        // halfway down. A gain at max sits on top and a gain at min on the bottom. Every band
        // needs max different from min.
        for (int i=0; i<7; i++)
        {
            // Multiplying by 1.0f makes the division floating point; in int division the fraction
            // would collapse to whole numbers such as 0 or 1.
            y = (overlay.maxGains[i]-overlay.presetGains[i])*1.0f/(overlay.maxGains[i]-overlay.minGains[i])*graphHeight;

            anchor = new PointF(graphLeft + i*xSpacing, graphTop + y);

            overlay.anchorPoints.add(anchor);
        }

        // The control points are stored on the graph before buildCurve is called below.
        overlay.controlPoints = (new CurveHelper(8)).computeControlPoints(overlay.anchorPoints);

        Path path = overlay.buildCurve();

        // The curve is stroked 4 units wide with round caps, in the palette colour.
        Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(overlay.scale * 4.0f);
        curvePaint.setColor(overlay.palette.color(overlay.context));
        curvePaint.setStrokeCap(Paint.Cap.ROUND);

        canvas.drawPath(path, curvePaint);

        // A fresh curve path is closed into the area under the curve. It runs right by half the
        // grid stroke past the last anchor, down to the graph bottom, across to half a stroke
        // before the first anchor, and back up. The fill therefore spans the full width of the two
        // end grid lines.
        path = overlay.buildCurve();
        final int lastPointIndex = 6;
        PointF lastPoint = (PointF) overlay.anchorPoints.get(lastPointIndex);

        PointF firstPoint = (PointF) overlay.anchorPoints.get(0);
        float bottom;
        bottom = graphTop + graphHeight;
        float dashWidth = strokeWidth / 2.0F;
        path.lineTo(lastPoint.x + dashWidth, lastPoint.y);
        path.lineTo(lastPoint.x + dashWidth, bottom);
        path.lineTo(firstPoint.x - dashWidth, bottom);
        path.lineTo(firstPoint.x - dashWidth, firstPoint.y);
        path.close();

        Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setStrokeWidth(overlay.scale * 4.0f);

        int curveColor = overlay.palette.color(overlay.context);

        int[] gradientColors = {curveColor, Color.argb(0, Color.red(curveColor), Color.green(curveColor), Color.blue(curveColor))};

        // Vertical gradient from the opaque curve colour at the graph top to the same colour at
        // alpha 0 at the graph bottom; CLAMP holds the end colours outside that span.
        Shader shader = new LinearGradient(0, graphTop, 0, graphTop + graphHeight, gradientColors, null, Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);

        canvas.drawPath(path, gradientPaint);
        final float BACKDROP_LEFT = 42.8f;
        final float BACKDROP_TOP = 240.5f;

        final float BACKDROP_WIDTH = 99f;

        float backdropLeft = s * BACKDROP_LEFT;
        float backdropTop = s * BACKDROP_TOP;

        float backdropWidth = s * BACKDROP_WIDTH;

        Paint backdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backdropPaint.setColor(Color.WHITE);
        backdropPaint.setStyle(Paint.Style.FILL);

        // White square, 99 units on a side, at (42.8, 240.5); the QR modules are later drawn in
        // exactly this rectangle.
        canvas.drawRect(backdropLeft, backdropTop, backdropLeft + backdropWidth, backdropTop + backdropWidth, backdropPaint);

        final float BRACKETS_LEFT = 37.0f;
        final float BRACKETS_TOP = 234.0f;

        final float BRACKETS_RIGHT = 148.0f;
        final float BRACKETS_BOTTOM = 346.5f;

        final float BRACKET_WIDTH = 22.0f;
        final float BRACKET_HEIGHT = 23.5f;

        float bracketsLeft = s * BRACKETS_LEFT;
        float bracketsTop = s * BRACKETS_TOP;

        float bracketsRight = s * BRACKETS_RIGHT;
        float bracketsBottom = s * BRACKETS_BOTTOM;

        float bracketWidth = s * BRACKET_WIDTH;
        float bracketHeight = s * BRACKET_HEIGHT;
        Paint bracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bracketPaint.setColor(Color.WHITE);
        bracketPaint.setStrokeWidth(s * 2.0f);

        bracketPaint.setStyle(Paint.Style.STROKE);
        // The first two lines form an open corner at the top left, 22 units across and 23.5 down.
        // The last two mirror it at the bottom right, framing the white square.
        canvas.drawLine(bracketsLeft + bracketWidth, bracketsTop, bracketsLeft, bracketsTop, bracketPaint);

        canvas.drawLine(bracketsLeft, bracketsTop, bracketsLeft, bracketsTop + bracketHeight, bracketPaint);

        canvas.drawLine(bracketsRight, bracketsBottom - bracketHeight, bracketsRight, bracketsBottom, bracketPaint);

        canvas.drawLine(bracketsRight, bracketsBottom, bracketsRight - bracketWidth, bracketsBottom, bracketPaint);

        final float NAME_LEFT = 161f;
        final float NAME_TOP = 250f;

        final float NAME_WIDTH = 148f;

        float nameLeft = s * NAME_LEFT;
        float nameTop = s * NAME_TOP;

        float nameWidth = s * NAME_WIDTH;

        TextPaint leftPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setColor(overlay.colorScheme == EqualizerGraph.ColorScheme.BLACK ? Color.WHITE : Color.BLACK);
        leftPaint.setTextSize(overlay.scale * 16.0f);

        leftPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The typed name wraps within 148 units starting at (161, 250). StaticLayout draws from
        // its own origin, so translate moves it into place, and save/restore undoes the move
        // afterwards.
        Layout leftLayout = new StaticLayout(overlay.leftLabel, leftPaint, (int) nameWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(nameLeft, nameTop);

        leftLayout.draw(canvas);
        canvas.restore();

        Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setColor(overlay.context.getResources().getColor(R.color.gold, null));
        centerPaint.setTextSize(overlay.scale * 16.0f);

        centerPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        Paint.FontMetrics centerMetrics = centerPaint.getFontMetrics();

        // FontMetrics.top is negative, so subtracting it moves the device name's baseline down by
        // the font's top extent. This places the name just below the wrapped typed name, whatever
        // its line count.
        canvas.drawText(overlay.centerLabel, nameLeft, nameTop+leftLayout.getHeight()-centerMetrics.top, centerPaint);

        final float SCAN_LABEL_LEFT = 161f;
        final float SCAN_LABEL_TOP = 319f;

        final float SCAN_LABEL_WIDTH = 148f;

        float scanLabelLeft = s * SCAN_LABEL_LEFT;
        float scanLabelTop = s * SCAN_LABEL_TOP;

        float scanLabelWidth = s * SCAN_LABEL_WIDTH;

        TextPaint messagePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        messagePaint.setColor(overlay.palette.color(overlay.context));
        messagePaint.setTextSize(overlay.scale * 14.0f);
        messagePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // The fixed message wraps in the same 148-unit column, starting at y = 319, in the palette
        // colour at 14 units.
        Layout messageLayout = new StaticLayout(overlay.context.getString(R.string.dialog_equalizer_qr_share_message), messagePaint, (int) scanLabelWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(scanLabelLeft, scanLabelTop);
        messageLayout.draw(canvas);
        canvas.restore();

        // The QR code takes the white square's rectangle unchanged.
        final float QR_CODE_LEFT = BACKDROP_LEFT;
        final float QR_CODE_TOP = BACKDROP_TOP;
        final float QR_CODE_WIDTH = BACKDROP_WIDTH;
        float qrCodeLeft = s * QR_CODE_LEFT;
        float qrCodeTop = s * QR_CODE_TOP;
        float qrCodeWidth = s * QR_CODE_WIDTH;
        MultiFormatWriter writer = new MultiFormatWriter();
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();

        // UTF-8 allows non-ASCII device names. H is ZXing's highest error-correction level, which
        // leaves room for the logo square painted over the middle afterwards.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        hints.put(EncodeHintType.ERROR_CORRECTION, "H");
        try
        {
            // With width and height of 0, ZXing returns its smallest matrix, margin included, so
            // one matrix cell is one module. Scaling to the square is done by hand below.
            BitMatrix bitMatrix = writer.encode(overlay.rightLabel, BarcodeFormat.QR_CODE, 0, 0, hints);
            // Module size is usually fractional: a 33-cell matrix in a 198 px square (s = 2) gives
            // exactly 6, while other sizes give fractions.
            float moduleSize = qrCodeWidth / (float) bitMatrix.getWidth();
            Paint modulePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            modulePaint.setColor(Color.BLACK);
            float qrSize = bitMatrix.getWidth();
            for (int col = 0; col < qrSize; col++)
            {
                for (int row = 0; row < qrSize; row++)
                {
                    // BitMatrix.get takes x first, so col is the horizontal position.
                    if (bitMatrix.get(col, row))
                    {
                        float left = qrCodeLeft + col * moduleSize;
                        float top = qrCodeTop + row * moduleSize;
                        canvas.drawRect(left, top, left + moduleSize, top + moduleSize, modulePaint);

                        // Stretch into dark neighbours so adjacent modules join without gaps
                        if (col + 1 < qrSize && bitMatrix.get(col + 1, row))
                        {
                            // The doubled rectangles extend only into a neighbour that is itself
                            // dark, so no light module gets covered.
                            canvas.drawRect(left, top, left + moduleSize * 2.0F, top + moduleSize, modulePaint);
                        }

                        if (row + 1 < qrSize && bitMatrix.get(col, row + 1))
                        {
                            canvas.drawRect(left, top, left + moduleSize, top + moduleSize * 2.0F, modulePaint);
                        }
                    }
                }
            }
        } catch (WriterException e)
        {
            // On an encoding failure the trace is printed and the card is still returned, with an
            // empty white square.
            e.printStackTrace();
        }

        final float LOGO_BACKDROP_LEFT = 81.0f;
        final float LOGO_BACKDROP_TOP = 277.0f;

        final float LOGO_BACKDROP_WIDTH = 27f;
        float logoBackdropLeft = s * LOGO_BACKDROP_LEFT;
        float logoBackdropTop = s * LOGO_BACKDROP_TOP;

        float logoBackdropWidth = s * LOGO_BACKDROP_WIDTH;

        Paint logoBackdropPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        logoBackdropPaint.setColor(Color.BLACK);
        logoBackdropPaint.setStyle(Paint.Style.FILL);

        final float LOGO_BACKDROP_RADIUS = 6f;
        final float LOGO_BACKDROP_BORDER_WIDTH = 3f;

        float logoBackdropRadius = s * LOGO_BACKDROP_RADIUS;
        // Black rounded square, 27 units on a side, at (81, 277). It lies inside the QR square,
        // which spans 42.8 to 141.8 across and 240.5 to 339.5 down.
        canvas.drawRoundRect(logoBackdropLeft, logoBackdropTop, logoBackdropLeft + logoBackdropWidth, logoBackdropTop + logoBackdropWidth, logoBackdropRadius, logoBackdropRadius, logoBackdropPaint);

        // The same paint switches to a white 3-unit stroke and outlines the same rectangle, giving
        // the dark square a white border.
        logoBackdropPaint.setColor(Color.WHITE);
        logoBackdropPaint.setStyle(Paint.Style.STROKE);
        logoBackdropPaint.setStrokeWidth(s * LOGO_BACKDROP_BORDER_WIDTH);
        logoBackdropRadius = s * LOGO_BACKDROP_RADIUS;
        canvas.drawRoundRect(logoBackdropLeft, logoBackdropTop, logoBackdropLeft + logoBackdropWidth, logoBackdropTop + logoBackdropWidth, logoBackdropRadius, logoBackdropRadius, logoBackdropPaint);

        final float LOGO_LEFT = 85.5f;
        final float LOGO_TOP = 284f;

        final float LOGO_WIDTH = 18f;
        final float LOGO_HEIGHT = 13f;

        float logoLeft = s * LOGO_LEFT;
        float logoTop = s * LOGO_TOP;

        float logoWidth = s * LOGO_WIDTH;
        float logoHeight = s * LOGO_HEIGHT;

        // The small logo is rasterised into its own bitmap at the scaled 18 by 13 size, then drawn
        // into the logo rectangle. A null drawable leaves the logo out.
        Drawable drawable = ContextCompat.getDrawable(overlay.context, R.drawable.ic_logo_small);
        Bitmap bmp;
        if (drawable == null)
        {
            bmp = null;
        }
        else
        {
            bmp = Bitmap.createBitmap((int) logoWidth, (int) logoHeight, Bitmap.Config.ARGB_8888);
            Canvas logoCanvas = new Canvas(bmp);
            drawable.setBounds(0, 0, logoCanvas.getWidth(), logoCanvas.getHeight());
            drawable.draw(logoCanvas);
        }

        if (bmp != null)
        {
            canvas.drawBitmap(bmp, null, new RectF(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight), null);
        }
        return bitmap;
    }
}
