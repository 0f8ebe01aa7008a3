/*
 * Rewrites an HTML fragment for display in an inline WebView. prepareHtmlForInlineWebView runs
 * four string rewrites in order: a body wrapper, a viewport meta wrapper, scrollable wrappers with
 * arrow buttons around tables, and image-load tracking. The order matters because makeTablesScroll
 * and addImageLoadingHandlerScript insert their scripts before the "</body>" that addBodyTag
 * writes. Completion is signalled by logging IMAGES_FINISHED_LOADING_MESSAGE to the JavaScript
 * console. refreshTableScrollingButtonsInjectionScript can be evaluated later to recompute every
 * table's arrow state.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;

import epic.mychart.android.library.R;

public final class HtmlUtil {


    // JS for handling finished image loading.
    public static final String IMAGES_FINISHED_LOADING_MESSAGE = "imagesFinishedLoadingMessage";
    /**
     * This name appears both in the onload and onerror attributes added to img tags and in the
     * injected function declaration, so the two must stay identical.
     */
    private static final String JAVASCRIPT_IMAGE_LOADING_HANDLER_FUNCTION_NAME = "imageLoaded";
    /**
     * The script reads document.images.length when it runs and logs the message at once if it is
     * zero; otherwise each imageLoaded call increments counter, and the call that makes counter
     * equal len logs it. With 3 images, the third call to load or fail logs the message; onerror
     * also calls imageLoaded, so a broken image still counts.
     */
    private static final String JAVASCRIPT_IMAGE_LOADING_INJECTION =
            "var len = document.images.length, counter = 0;" +
                    "if (len === 0) { console.log('" + IMAGES_FINISHED_LOADING_MESSAGE + "'); }" +
                    "function " + JAVASCRIPT_IMAGE_LOADING_HANDLER_FUNCTION_NAME +
                    "() {counter++;if (counter === len) {console.log('" + IMAGES_FINISHED_LOADING_MESSAGE + "'); } }";

    // Name of class given to each table scrollable div.
    private static final String scrollableDivClassName = "scrollableDiv";
    // JS to run to refresh the scrolling arrow buttons of all tables.
    public static final String refreshTableScrollingButtonsInjectionScript = "var scrollableDivs = document.getElementsByClassName('" + scrollableDivClassName + "');" +
            "for (var i=0; i<scrollableDivs.length; i++) {scrollableDivs[i].onscroll();} 1;";

    /**
     * Each step returns a new string. isRtl only affects the body wrapper, and context is used
     * only to read the localized alt text for images. The meta wrapper is applied after the body
     * wrapper, so the result starts with the meta tag and ends with "</body></meta>".
     */
    public static String prepareHtmlForInlineWebView(Context context, String html, boolean isRtl) {
        String result = html;

        // Wrap body tags
        result = addBodyTag(result, isRtl);

        // Wrap inside of meta tag
        result = addMetaTag(result);

        // Add handling for scrolling wide tables
        result = makeTablesScroll(context, result);

        // Add handling for image loading
        result = setUpImageLoadingHandling(result);

        return result;
    }

    /**
     * The closing "</meta>" goes after the whole fragment, so the meta element encloses everything
     * passed in.
     */
    private static String addMetaTag(String html) {
        StringBuilder htmlWithMetaTag = new StringBuilder();
        htmlWithMetaTag.append("<meta name=\"viewport\" content=\"width=device-width\">");
        htmlWithMetaTag.append(html);
        htmlWithMetaTag.append("</meta>");
        return htmlWithMetaTag.toString();
    }

    /**
     * In RTL mode, inline "direction: ltr" styles become "direction: auto" and every "<span" gets
     * dir="auto", so each span follows its own text while the body defaults to rtl. For example,
     * <span style="direction: ltr"> becomes <span dir="auto" style="direction: auto">. Both modes
     * zero the body's margin and padding.
     */
    private static String addBodyTag(String html, boolean isRtl) {
        StringBuilder htmlWithBodyTag = new StringBuilder();
        if (isRtl) {
            html = html.replaceAll("direction: ltr", "direction: auto");
            html = html.replaceAll("<span", "<span dir=\"auto\"");
            htmlWithBodyTag.append("<body dir=\"rtl\" style=\"margin:0;padding:0\">");
        } else {
            htmlWithBodyTag.append("<body style=\"margin:0;padding:0\">");
        }
        htmlWithBodyTag.append(html);
        htmlWithBodyTag.append("</body>");
        return htmlWithBodyTag.toString();
    }

    /**
     * Makes all tables found in html be wrapped in a scrolling div which in turn is wrapped in a div with arrow buttons for navigation
     * Arrows show up and become enabled only if div can be scrolled to the left or right (container has left and right containers).
     *
     * @param context             The context to retrieve error image alt text.
     * @param htmlWithBodyTagAdded The html with wrapping BODY tag already added
     * @return The page html with table scrolling features added.
     */
    private static String makeTablesScroll(Context context, String htmlWithBodyTagAdded) {
        // Style/Console strings to be added
        int buttonWidthDimension = 25; int numberOfLinesToScroll = 40; int timeTakenToScroll = 100;
        // 25 becomes "25px". Containers and buttons share this width, so on each side the
        // transparent button exactly covers the tinted arrow container.
        String buttonWidth = buttonWidthDimension + "px";
        String leftContainerStyle = "position:absolute;display:flex;align-items:center;" +
        "justify-content:center;top:0;bottom:0;left:0;" +
        "width:" + buttonWidth + ";background-color:rgba(0,0,0,0.3)";
        String rightContainerStyle = "position:absolute;display:flex;align-items:center;" +
        "justify-content:center;top:0;bottom:0;right:0;" +
        "width:" + buttonWidth + ";background-color:rgba(0,0,0,0.3)";

        String leftButtonStyle = "position:absolute;top:0;bottom:0;left:0;" +
        "width:" + buttonWidth + ";" +
        "background-color:transparent;border:none;outline:none";
        String rightButtonStyle = "position:absolute;top:0;bottom:0;right:0;" +
        "width:" + buttonWidth + ";" +
        "background-color:transparent;border:none;outline:none;";

        // A small box with only its right and bottom borders forms a corner; rotating it 135
        // degrees points it left, and rotating it -45 degrees points it right. The later
        // border-color white overrides the black.
        String leftButtonSymbolStyle = "border:solid black;border-width:0 3px 3px 0;padding:3px;transform:rotate(135deg);border-color:white";
        String rightButtonSymbolStyle = "border:solid black;border-width:0 3px 3px 0;padding:3px;transform:rotate(-45deg);border-color:white";

        String leftArrowContainerClassName = "leftArrowContainer";
        String rightArrowContainerClassName = "rightArrowContainer";
        String leftArrowButtonClassName = "leftArrowButtonClassName";
        String rightArrowButtonClassName = "rightArrowButtonClassName";
        String leftArrowButtonSymbolClassName = "leftArrowIcon";
        String rightArrowButtonSymbolClassName = "rightArrowIcon";

        StringBuilder wrapDivStart = new StringBuilder();
        String oneMoreCommaSeparatedDivScrollingClass = "containerDiv";
        // The outer div is position:relative so the absolutely positioned arrow pieces anchor to
        // it. The inner div scrolls horizontally, and nowrap keeps its content on one line.
        wrapDivStart.append("<div class=\"").append(oneMoreCommaSeparatedDivScrollingClass).append("\" style=\"position:relative\">");
        wrapDivStart.append("<div class=\"").append(scrollableDivClassName).append("\" style=\"overflow-x:scroll;white-space:nowrap\">");

        StringBuilder leftContainerDiv = new StringBuilder();
        leftContainerDiv.append("<div class=\"").append(leftArrowContainerClassName).append("\" style=\"").append(leftContainerStyle).append("\">");
        leftContainerDiv.append("<i class=\"").append(leftArrowButtonSymbolClassName).append("\" style=\"").append(leftButtonSymbolStyle).append("\"></i>");
        leftContainerDiv.append("</div>");
        // The button is a sibling of the arrow container inside the outer div, so in the handler
        // button.parentElement is that outer div, from which the scrollable div is found.
        leftContainerDiv.append("<button onclick='LeftButtonPressed(this)' class=\"").append(leftArrowButtonClassName).append("\" style=\"").append(leftButtonStyle).append("\"></button>");

        StringBuilder rightContainerDiv = new StringBuilder();
        rightContainerDiv.append("<div class=\"").append(rightArrowContainerClassName).append("\" style=\"").append(rightContainerStyle).append("\">");
        rightContainerDiv.append("<i class=\"").append(rightArrowButtonSymbolClassName).append("\" style=\"").append(rightButtonSymbolStyle).append("\"></i>");
        rightContainerDiv.append("</div>");
        rightContainerDiv.append("<button onclick='RightButtonPressed(this)' class=\"").append(rightArrowButtonClassName).append("\" style=\"").append(rightButtonStyle).append("\"></button>");

        // Each press animates scrollLeft 40px over 100ms; for example, from 100 the target is 140,
        // and the left button's target is 60.
        String nativeRightFeedbackConsole = "function RightButtonPressed(button) {" +
                "var scrollableDiv = button.parentElement.getElementsByClassName('" + scrollableDivClassName + "')[0];" +
                "scrollTo(scrollableDiv, scrollableDiv.scrollLeft + " + numberOfLinesToScroll + ", " + timeTakenToScroll + ");}";

        String nativeLeftFeedbackConsole = "function LeftButtonPressed(button) {" +
                "var scrollableDiv = button.parentElement.getElementsByClassName('" + scrollableDivClassName + "')[0];" +
                "scrollTo(scrollableDiv, scrollableDiv.scrollLeft - " + numberOfLinesToScroll + ", " + timeTakenToScroll + ");}";

        // DivScrolled runs with this bound to the scrollable div and looks up the arrow pieces
        // through its parent. For example, with scrollWidth 500 and clientWidth 300: at scrollLeft
        // 0 the right arrow alone shows; at 200 amountNotScrolled is 0, so the left arrow alone
        // shows. A table that fits hides both arrows.
        String setUIFeedbackConsole = "function DivScrolled() {" +
                "var newScrollLeft = this.scrollLeft, width = this.clientWidth, scrollWidth = this.scrollWidth;" +
                "var amountNotScrolled = scrollWidth - newScrollLeft - width;" +

                "var leftContainerDiv = this.parentElement.getElementsByClassName('" + leftArrowContainerClassName + "')[0];" +
                "var rightContainerDiv = this.parentElement.getElementsByClassName('" + rightArrowContainerClassName + "')[0];" +
                "var leftButton = this.parentElement.getElementsByClassName('" + leftArrowButtonClassName + "')[0];" +
                "var rightButton = this.parentElement.getElementsByClassName('" + rightArrowButtonClassName + "')[0];" +

                "if (amountNotScrolled != 0 && newScrollLeft != 0) {" +
                    "leftContainerDiv.style.visibility = 'visible';" +
                    "rightContainerDiv.style.visibility = 'visible';" +
                    "leftButton.disabled = false;" +
                    "rightButton.disabled = false;" +
                    "}" +
                "else if (amountNotScrolled != 0) {" +
                    "leftContainerDiv.style.visibility = 'hidden';" +
                    "rightContainerDiv.style.visibility = 'visible';" +
                    "leftButton.disabled = true;" +
                    "rightButton.disabled = false;" +
                    "}" +
                "else if (newScrollLeft != 0) {" +
                    "leftContainerDiv.style.visibility = 'visible';" +
                    "rightContainerDiv.style.visibility = 'hidden';" +
                    "leftButton.disabled = false;" +
                    "rightButton.disabled = true;" +
                    "}" +
                "else {" +
                    "leftContainerDiv.style.visibility = 'hidden';" +
                    "rightContainerDiv.style.visibility = 'hidden';" +
                    "leftButton.disabled = true;" +
                    "rightButton.disabled = true;" +
                    "}" +
                "}";

        // The animation steps every 20ms; with duration 100 it runs 5 frames, and at t=100
        // easeInOutQuad returns b+c, so it lands on the target. Starting at 100 with change 40,
        // the first frame sets 103.2. Because scrollTo is declared at top level, it replaces the
        // window's own scrollTo for the page.
        String animateScrollScript = "function scrollTo(element, to, duration) {" +
        "var start = element.scrollLeft," +
        "change = to - start," +
        "currentTime = 0," +
        "increment = 20;" +
        "var animateScroll = function(){" +
        "currentTime += increment;" +
        "var val = Math.easeInOutQuad(currentTime, start, change, duration);" +
        "element.scrollLeft = val;" +
        "if(currentTime < duration) {" +
        "setTimeout(animateScroll, increment);" +
        "}" +
        "};" +
        "animateScroll();" +
        "}" +
        "Math.easeInOutQuad = function (t, b, c, d) {" +
        "t /= d/2;" +
        "if (t < 1) return c/2*t*t + b;" +
        "t--;" +
        "return -c/2 * (t*(t-2) - 1) + b;" +
        "};";
        // Assigning window.onload replaces any earlier onload handler. Backslashes are escaped
        // before quotes so the backslashes added for quotes are not doubled; for example, can't
        // becomes can\'t inside the single-quoted literal.
        String onLoadScript = "window.onload = PageLoaded;" +
                "function PageLoaded() {" +
                        "var scrollableDivs = document.getElementsByClassName(\"" + scrollableDivClassName + "\"); " +
                "for (var i=0; i<scrollableDivs.length; i++) {" +
                "scrollableDivs[i].onscroll = DivScrolled;" +
                "scrollableDivs[i].onscroll();" +
                "}" +
                        "var images = document.getElementsByTagName('img');" +
                        "for (var i=0; i<images.length; i++) {" +
                            "images[i].alt = '" + context.getString(R.string.wp_utils_image_could_not_be_retrieved).replace("\\", "\\\\").replace("'", "\\'") + "';" +
                        "}" +
                        "} ";
        // All functions go into one script block, so the function declarations are hoisted and
        // PageLoaded can reference DivScrolled, which is declared after it.
        StringBuilder scriptBlockWithFeedbackFunctions = new StringBuilder();
        scriptBlockWithFeedbackFunctions.append("<script>");
        scriptBlockWithFeedbackFunctions.append(onLoadScript);
        scriptBlockWithFeedbackFunctions.append(setUIFeedbackConsole);
        scriptBlockWithFeedbackFunctions.append(nativeRightFeedbackConsole);
        scriptBlockWithFeedbackFunctions.append(nativeLeftFeedbackConsole);
        scriptBlockWithFeedbackFunctions.append(animateScrollScript);
        scriptBlockWithFeedbackFunctions.append("</script>");


        // Only "<table " and "<table>" are matched, so differently written tags such as "<TABLE"
        // are not wrapped. Each "</table>" closes the scrollable div, adds both arrow pieces and
        // then closes the outer div.
        htmlWithBodyTagAdded = htmlWithBodyTagAdded.replaceAll("<table ", wrapDivStart.toString() + "<table ");
        htmlWithBodyTagAdded = htmlWithBodyTagAdded.replaceAll("<table>", wrapDivStart.toString() + "<table>");
        htmlWithBodyTagAdded = htmlWithBodyTagAdded.replaceAll("</table>", "</table></div>" + leftContainerDiv.toString() + rightContainerDiv.toString() + "</div>");
        // If the html has no "</body>", the script block is silently not added.
        htmlWithBodyTagAdded = htmlWithBodyTagAdded.replace("</body>", scriptBlockWithFeedbackFunctions.toString() + "</body>");

        return htmlWithBodyTagAdded;
    }

    /**
     * Add script to html which notifies us when all images have finished loading, or right away if there are no images.
     *
     * @param html The html to add the script to
     * @return The new html, with the script added.
     */
    private static String setUpImageLoadingHandling(String html) {
        // Only tags written exactly as "<img " get the onload and onerror handlers, and the script's len counts
        // all images in the document.
        String htmlWithOnLoadImageEvents = html.replaceAll("<img ", "<img onload=\"" + JAVASCRIPT_IMAGE_LOADING_HANDLER_FUNCTION_NAME + "()\" onerror=\"" + JAVASCRIPT_IMAGE_LOADING_HANDLER_FUNCTION_NAME + "()\" ");
        htmlWithOnLoadImageEvents = addImageLoadingHandlerScript(htmlWithOnLoadImageEvents);
        return htmlWithOnLoadImageEvents;
    }

    /**
     * When "</body>" is present, the script is placed before every occurrence; otherwise it is
     * appended at the end. On the prepareHtmlForInlineWebView path, addBodyTag has always added
     * it.
     */
    private static String addImageLoadingHandlerScript(String html) {
        StringBuilder scriptBlockWithImageLoadingMessage = new StringBuilder();
        scriptBlockWithImageLoadingMessage.append("<script>");
        scriptBlockWithImageLoadingMessage.append(JAVASCRIPT_IMAGE_LOADING_INJECTION);
        scriptBlockWithImageLoadingMessage.append("</script>");
        String htmlWithMessage;
        if (html.contains("</body>")) {
            htmlWithMessage = html.replaceAll("</body>", scriptBlockWithImageLoadingMessage.toString() + "</body>");
        }
        else {
            htmlWithMessage = html + scriptBlockWithImageLoadingMessage.toString();
        }
        return htmlWithMessage;
    }
}
