/*
 * Builds the palette of login-screen and in-app colors for one web server. The constructor handles
 * the login color and the theme color separately: a color other than the sentinel is converted to
 * HUSL and each role clamps its saturation and lightness, while the sentinel makes every role read
 * a branding color resource with a fallback resource. Each role has an int setter that stores the
 * value and a HuslColor overload that derives a color and then stores it. The public getters only
 * return what the constructor stored, so no color changes after construction.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.AndroidApi;
import epic.mychart.android.library.utilities.ColorConverter;
import epic.mychart.android.library.utilities.HuslColor;

public class ServerColors {
    /**
     * Sentinel meaning the server gave no color. As an ARGB int, -1 is 0xFFFFFFFF (opaque white),
     * so a server that really sends opaque white also takes the resource path.
     */
    private static final int DEFAULT_COLOR = -1;
    /**
     * Fixed at LIGHT and final, so getTheme returns the same value for every instance.
     */
    private final Theme _theme = Theme.LIGHT;
    private int _loginActionBarTintColor;
    private int _loginStatusBarTintColor;
    private int _loginBackgroundColor;
    private int _actionBarTintColor;
    private int _statusBarTintColor;
    private int _primaryHeaderTextColor;
    private int _secondaryHeaderTextColor;
    private int _backgroundColor;
    private int _tintColor;
    private int _tabBarItemColor;

    public ServerColors(Context context, WebServer webServer) {
        int loginColor = webServer.getLoginColor();

        // The login background keeps the server color exactly, while the action bar and status bar
        // tints are derived from it.
        if (loginColor != getDefaultColor()) {
            // Calculate the login screen's color set based on the given color
            HuslColor huslColor = ColorConverter.convertColorToHUSLColor(loginColor);

            setLoginActionBarTintColor(huslColor);
            setLoginStatusBarTintColor(huslColor);
            setLoginBackgroundColor(loginColor);
        } else {
            // The login action bar and status bar use the same branding resources as the themed
            // bars in the else branch below; only the background has its own login resource.
            setLoginActionBarTintColor(getColorFromResources(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setLoginStatusBarTintColor(getColorFromResources(context, R.color.Branding_StatusBarTintColor, R.color.wp_statusBarTint));
            setLoginBackgroundColor(getColorFromResources(context, R.color.Branding_LoginBackground, R.color.wp_background));
        }

        int themeColor = webServer.getThemeColor();

        // This choice does not depend on the login branch, so login colors can come from the
        // server while themed colors come from resources, or the other way round.
        if (themeColor != getDefaultColor()) {
            // Calculate all the different themed colors, based off of the theme color
            HuslColor huslColor = ColorConverter.convertColorToHUSLColor(themeColor);

            setActionBarTintColor(huslColor);
            setStatusBarTintColor(huslColor);
            setPrimaryHeaderTextColor(huslColor);
            setSecondaryHeaderTextColor(huslColor);
            setBackgroundColor(huslColor);
            setTintColor(huslColor);
            setTabBarSelectedItemColor(huslColor);
        } else {
            setActionBarTintColor(getColorFromResources(context, R.color.Branding_ActionBarTintColor, R.color.wp_actionBarTint));
            setStatusBarTintColor(getColorFromResources(context, R.color.Branding_StatusBarTintColor, R.color.wp_statusBarTint));
            setPrimaryHeaderTextColor(getColorFromResources(context, R.color.Branding_PrimaryHeaderTextColor, R.color.wp_primaryHeaderText));
            setSecondaryHeaderTextColor(getColorFromResources(context, R.color.Branding_SecondaryHeaderTextColor, R.color.wp_secondaryHeaderText));
            setBackgroundColor(getColorFromResources(context, R.color.Branding_BackgroundColor, R.color.wp_background));
            setTintColor(getColorFromResources(context, R.color.Branding_TintColor, R.color.wp_tint));
            setTabBarSelectedItemColor(getColorFromResources(context, R.color.Branding_TabBarSelectedItemColor, R.color.wp_tabBarSelectedItem));
        }
    }

    public int getLoginActionBarTintColor() {
        return _loginActionBarTintColor;
    }

    public int getLoginStatusBarTintColor() {
        return _loginStatusBarTintColor;
    }

    public int getLoginBackgroundColor() {
        return _loginBackgroundColor;
    }

    public int getActionBarTintColor() {
        return _actionBarTintColor;
    }

    public int getStatusBarTintColor() {
        return _statusBarTintColor;
    }

    public int getPrimaryHeaderTextColor() {
        return _primaryHeaderTextColor;
    }

    public int getSecondaryHeaderTextColor() {
        return _secondaryHeaderTextColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getTintColor() {
        return _tintColor;
    }

    public int getTabBarSelectedItemColor() {
        return _tabBarItemColor;
    }

    public Theme getTheme() {
        return _theme;
    }

    private void setLoginActionBarTintColor(int color) {
        _loginActionBarTintColor = color;
    }

    /**
     * Keeps hue and saturation and caps lightness at 76: a lightness of 90 becomes 76, while 50
     * stays 50.
     */
    private void setLoginActionBarTintColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = huslColor.getSaturation();
        final double lightness = Math.min(huslColor.getLightness(), 76.0);

        _loginActionBarTintColor = ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness));
    }

    private void setLoginStatusBarTintColor(int color) {
        _loginStatusBarTintColor = color;
    }

    /**
     * Darkens by 15 and caps at 61, so the status bar sits below the action bar tint: lightness 90
     * gives 61 and 50 gives 35.
     */
    private void setLoginStatusBarTintColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = huslColor.getSaturation();
        final double lightness = Math.min(huslColor.getLightness() - 15, 61.0);

        setLoginStatusBarTintColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setLoginBackgroundColor(int color) {
        _loginBackgroundColor = color;
    }

    private void setActionBarTintColor(int color) {
        _actionBarTintColor = color;
    }

    private void setActionBarTintColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = huslColor.getSaturation();
        final double lightness = Math.min(huslColor.getLightness(), 76.0);

        setActionBarTintColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setStatusBarTintColor(int color) {
        _statusBarTintColor = color;
    }

    private void setStatusBarTintColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = huslColor.getSaturation();
        final double lightness = Math.min(huslColor.getLightness() - 15, 61.0);

        setStatusBarTintColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setPrimaryHeaderTextColor(int color) {
        _primaryHeaderTextColor = color;
    }

    /**
     * Caps saturation at 60 and clamps lightness minus 10 into 20..45. For example, lightness 80
     * gives 70, which is capped to 45, and lightness 25 gives 15, which is raised to 20.
     */
    private void setPrimaryHeaderTextColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = Math.min(huslColor.getSaturation(), 60.0);
        final double lightness = Math.min(Math.max(huslColor.getLightness() - 10, 20.0), 45.0);

        setPrimaryHeaderTextColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setSecondaryHeaderTextColor(int color) {
        _secondaryHeaderTextColor = color;
    }

    /**
     * Uses the same formula as the primary header, so both header text colors are equal whenever
     * they come from the theme color.
     */
    private void setSecondaryHeaderTextColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = Math.min(huslColor.getSaturation(), 60.0);
        final double lightness = Math.min(Math.max(huslColor.getLightness() - 10, 20.0), 45.0);

        setSecondaryHeaderTextColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setBackgroundColor(int color) {
        _backgroundColor = color;
    }

    /**
     * Raises saturation to at least 75 and fixes lightness at 96, so only the hue and saturation
     * of the theme color matter. For example, saturation 40 becomes 75. This role alone uses the
     * HUSLp conversion.
     */
    private void setBackgroundColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = Math.max(huslColor.getSaturation(), 75.0);

        setBackgroundColor(ColorConverter.convertHUSLpColorToColor(new HuslColor(hue, saturation, 96)));
    }

    private void setTintColor(int color) {
        _tintColor = color;
    }

    /**
     * Raises saturation to at least 75 and clamps lightness minus 10 into 30..60: lightness 80
     * gives 70, capped to 60, and 35 gives 25, raised to 30.
     */
    private void setTintColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = Math.max(huslColor.getSaturation(), 75.0);
        final double lightness = Math.min(Math.max(huslColor.getLightness() - 10, 30.0), 60.0);

        setTintColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    private void setTabBarSelectedItemColor(int color) {
        _tabBarItemColor = color;
    }

    /**
     * Uses the same formula as the tint color, so the two are equal when both come from the theme
     * color.
     */
    private void setTabBarSelectedItemColor(HuslColor huslColor) {
        final double hue = huslColor.getHue();
        final double saturation = Math.max(huslColor.getSaturation(), 75.0);
        final double lightness = Math.min(Math.max(huslColor.getLightness() - 10, 30.0), 60.0);

        setTabBarSelectedItemColor(ColorConverter.convertHUSLColorToColor(new HuslColor(hue, saturation, lightness)));
    }

    /**
     * Tries the branding color first and reads the fallback id only when the branding one throws
     * NotFoundException. An exception from the fallback lookup is not caught and reaches the
     * constructor's caller.
     */
    private static int getColorFromResources(Context context, int mainColorId, int defaultColorId) {
        try {
            return AndroidApi.getColor(context, mainColorId);
        } catch (Resources.NotFoundException nfe) {
            return AndroidApi.getColor(context, defaultColorId);
        }
    }

    public static int getDefaultColor() {
        return DEFAULT_COLOR;
    }

    /**
     * Each constant supplies its own style resource through the abstract method. LIGHT is the only
     * constant, and it is the one stored in _theme.
     */
    public enum Theme {
        LIGHT {
            @Override
            public int getThemeResource() {
                return R.style.MyChartTheme_Light;
            }
        };

        public abstract int getThemeResource();
    }
}
