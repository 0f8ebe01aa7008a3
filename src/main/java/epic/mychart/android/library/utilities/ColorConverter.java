package epic.mychart.android.library.utilities;

import android.graphics.Color;

/**
 * Converts colours between sRGB and HUSL (HSLuv), a hue/saturation/lightness space built on
 * CIELUV in which equal lightness looks equally light whatever the hue. HUSLp (HPLuv) is the
 * pastel variant whose saturation 100 stays inside sRGB for every hue.
 * <p>
 * Path: sRGB - linear RGB - CIE XYZ (D65) - CIELUV - LCh(uv) - HUSL.
 */
public final class ColorConverter {

    /**
     * CIE XYZ to linear sRGB (D65).
     */
    private static final double[][] M = {
            {3.240969941904521, -1.537383177570093, -0.498610760293},
            {-0.96924363628087, 1.87596750150772, 0.041555057407175},
            {0.055630079696993, -0.20397695888897, 1.056971514242878}
    };

    /**
     * Linear sRGB to CIE XYZ (D65).
     */
    private static final double[][] M_INV = {
            {0.41239079926595, 0.35758433938387, 0.18048078840183},
            {0.21263900587151, 0.71516867876775, 0.072192315360733},
            {0.019330818715591, 0.11919477979462, 0.95053215224966}
    };

    /**
     * The u' and v' of the D65 white point.
     */
    private static final double REF_U = 0.19783000664283;
    private static final double REF_V = 0.46831999493879;

    /**
     * CIE constants: KAPPA = (29/3)^3, EPSILON = (6/29)^3.
     */
    private static final double KAPPA = 903.2962962;
    private static final double EPSILON = 0.0088564516;

    private ColorConverter() {
    }

    //region Public conversions

    /**
     * @return the HUSL form (hue 0-360, saturation and lightness 0-100) of an sRGB colour; alpha
     * is ignored.
     */
    public static HuslColor convertColorToHUSLColor(int color) {
        double[] lch = rgbToLch(color);
        double lightness = lch[0];
        double chroma = lch[1];
        double hue = lch[2];
        double saturation;
        if (lightness > 99.9999999 || lightness < 0.00000001) {
            saturation = 0;
        } else {
            saturation = chroma / maxChromaForLH(lightness, hue) * 100;
        }
        return new HuslColor(hue, saturation, lightness);
    }

    /**
     * @return the opaque sRGB colour of a HUSL colour.
     */
    public static int convertHUSLColorToColor(HuslColor huslColor) {
        double lightness = huslColor.getLightness();
        double hue = huslColor.getHue();
        double chroma = 0;
        if (lightness <= 99.9999999 && lightness >= 0.00000001) {
            chroma = maxChromaForLH(lightness, hue) / 100 * huslColor.getSaturation();
        }
        return lchToRgb(lightness, chroma, hue);
    }

    /**
     * @return the opaque sRGB colour of a HUSLp colour (saturation measured against the largest
     * chroma every hue can reach at that lightness).
     */
    public static int convertHUSLpColorToColor(HuslColor huslColor) {
        double lightness = huslColor.getLightness();
        double hue = huslColor.getHue();
        double chroma = 0;
        if (lightness <= 99.9999999 && lightness >= 0.00000001) {
            chroma = maxSafeChromaForL(lightness) / 100 * huslColor.getSaturation();
        }
        return lchToRgb(lightness, chroma, hue);
    }
    //endregion

    //region Gamut bounds

    /**
     * The six lines (slope, intercept) in the chroma plane of the given lightness where one of the
     * RGB channels reaches 0 or 1.
     */
    private static double[][] getBounds(double lightness) {
        double[][] bounds = new double[6][];
        double sub1 = Math.pow(lightness + 16, 3) / 1560896;
        double sub2 = sub1 > EPSILON ? sub1 : lightness / KAPPA;
        int index = 0;
        for (double[] row : M) {
            double m1 = row[0];
            double m2 = row[1];
            double m3 = row[2];
            for (int t = 0; t < 2; t++) {
                double top1 = (284517 * m1 - 94839 * m3) * sub2;
                double top2 = (838422 * m3 + 769860 * m2 + 731718 * m1) * lightness * sub2 - 769860 * t * lightness;
                double bottom = (632260 * m3 - 126452 * m2) * sub2 + 126452 * t;
                bounds[index++] = new double[]{top1 / bottom, top2 / bottom};
            }
        }
        return bounds;
    }

    /**
     * @return the largest chroma of the given lightness and hue that sRGB can show.
     */
    private static double maxChromaForLH(double lightness, double hue) {
        double hueRadians = Math.toRadians(hue);
        double min = Double.MAX_VALUE;
        for (double[] bound : getBounds(lightness)) {
            double length = bound[1] / (Math.sin(hueRadians) - bound[0] * Math.cos(hueRadians));
            if (length >= 0) {
                min = Math.min(min, length);
            }
        }
        return min;
    }

    /**
     * @return the largest chroma of the given lightness that sRGB can show for every hue.
     */
    private static double maxSafeChromaForL(double lightness) {
        double min = Double.MAX_VALUE;
        for (double[] bound : getBounds(lightness)) {
            double distance = Math.abs(bound[1]) / Math.sqrt(bound[0] * bound[0] + 1);
            min = Math.min(min, distance);
        }
        return min;
    }
    //endregion

    //region Colour spaces

    private static double[] rgbToLch(int color) {
        double red = toLinear(Color.red(color) / 255.0);
        double green = toLinear(Color.green(color) / 255.0);
        double blue = toLinear(Color.blue(color) / 255.0);

        double x = dot(M_INV[0], red, green, blue);
        double y = dot(M_INV[1], red, green, blue);
        double z = dot(M_INV[2], red, green, blue);

        // XYZ to LUV
        double lightness = yToL(y);
        double u = 0;
        double v = 0;
        double divider = x + 15 * y + 3 * z;
        if (lightness != 0 && divider != 0) {
            u = 13 * lightness * (4 * x / divider - REF_U);
            v = 13 * lightness * (9 * y / divider - REF_V);
        }

        // LUV to LCh
        double chroma = Math.sqrt(u * u + v * v);
        double hue = 0;
        if (chroma >= 0.00000001) {
            hue = Math.toDegrees(Math.atan2(v, u));
            if (hue < 0) {
                hue += 360;
            }
        }
        return new double[]{lightness, chroma, hue};
    }

    private static int lchToRgb(double lightness, double chroma, double hue) {
        // LCh to LUV
        double hueRadians = Math.toRadians(hue);
        double u = Math.cos(hueRadians) * chroma;
        double v = Math.sin(hueRadians) * chroma;

        // LUV to XYZ
        double x = 0;
        double y = 0;
        double z = 0;
        if (lightness != 0) {
            double varU = u / (13 * lightness) + REF_U;
            double varV = v / (13 * lightness) + REF_V;
            y = lToY(lightness);
            x = 0 - (9 * y * varU) / ((varU - 4) * varV - varU * varV);
            z = (9 * y - (15 * varV * y) - (varV * x)) / (3 * varV);
        }

        int red = toChannel(fromLinear(dot(M[0], x, y, z)));
        int green = toChannel(fromLinear(dot(M[1], x, y, z)));
        int blue = toChannel(fromLinear(dot(M[2], x, y, z)));
        return Color.rgb(red, green, blue);
    }

    private static double dot(double[] row, double a, double b, double c) {
        return row[0] * a + row[1] * b + row[2] * c;
    }

    private static double yToL(double y) {
        return y <= EPSILON ? y * KAPPA : 116 * Math.cbrt(y) - 16;
    }

    private static double lToY(double lightness) {
        return lightness <= 8 ? lightness / KAPPA : Math.pow((lightness + 16) / 116, 3);
    }

    /**
     * sRGB companding: linear light to the stored channel value.
     */
    private static double fromLinear(double channel) {
        return channel <= 0.0031308 ? 12.92 * channel : 1.055 * Math.pow(channel, 1 / 2.4) - 0.055;
    }

    private static double toLinear(double channel) {
        return channel > 0.04045 ? Math.pow((channel + 0.055) / 1.055, 2.4) : channel / 12.92;
    }

    private static int toChannel(double channel) {
        return (int) Math.round(Math.min(Math.max(channel, 0), 1) * 255);
    }
    //endregion
}
