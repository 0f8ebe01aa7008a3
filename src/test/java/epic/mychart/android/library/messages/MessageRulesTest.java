/*
 * Tests the parsers and small rules beneath the messages screens directly, without driving the
 * app. MessageService.processMessage turns a raw body into a SpannableString with clickable spans.
 * XmlUtil.parseObject builds responses and settings from XML fragments. Link spans are checked by
 * the text they cover, read through the spanned helper, and deep links are collected by a handler
 * the caller passes in. Pool membership and viewer display mode are checked as plain functions of
 * their inputs.
 */
package epic.mychart.android.library.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.XmlUtil;

/**
 * The rules under the messages screens: links in a body, the list and detail parsers, the
 * attachment settings, pools and how viewers are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest
{
    private final Context _context = RuntimeEnvironment.getApplication();

    private static String spanned(Spanned text, Object span)
    {
        // Returns the text a span covers, from its start up to its end.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }

    @Test
    public void linksBecomeTheirTextAndOpenInTheBrowserOrTheApp()
    {
        final List<String> deepLinks = new ArrayList<>();
        // The body mixes CRLF, a double-quoted anchor, a bracketed deep link, a bare deep link and
        // a single-quoted anchor with blank text. The third argument receives each deep link that
        // is clicked.
        SpannableString body = MessageService.processMessage(_context,
                "Hi\r\nread <a href=\"https://example.org/a\">the guide</a>, see epichttp://labs[your results]"
                        + " and epichttp://appointments then <a href='https://example.org/b'> </a>.",
                deepLinks::add);

        // Trace: \r\n becomes \n, and each anchor is replaced by its text. The bracketed link
        // becomes its bracket text, the bare link what follows the scheme, and the blank anchor
        // (link).
        assertEquals("Hi\nread the guide, see your results and appointments then (link).", body.toString());
        ClickableSpan[] links = body.getSpans(0, body.length(), ClickableSpan.class);
        // One clickable span per link, in body order.
        assertEquals(4, links.length);
        assertEquals("the guide", spanned(body, links[0]));
        assertTrue(links[0] instanceof BrowserSpan);
        assertEquals("your results", spanned(body, links[1]));
        assertEquals("appointments", spanned(body, links[2]));
        assertEquals("(link)", spanned(body, links[3]));

        TextView view = new TextView(_context);
        // Only the two deep links are clicked; the handler gets the full epichttp URL, not the
        // shown text.
        links[1].onClick(view);
        links[2].onClick(view);
        assertEquals("[epichttp://labs, epichttp://appointments]", deepLinks.toString());
        // A body of blanks and a line break gives an empty result, and no handler is needed when
        // there are no links.
        assertEquals("", MessageService.processMessage(_context, "  \n", null).toString());
    }

    @Test
    public void aLinkWhoseTextHasADollarSignKeepsItsText()
    {
        // A dollar sign, special in Java regex replacement strings, comes through the link text
        // unchanged.
        SpannableString body = MessageService.processMessage(_context,
                "Your copay: <a href=\"https://example.org/pay\">pay $20 online</a>.", null);
        assertEquals("Your copay: pay $20 online.", body.toString());
    }

    @Test
    public void aListPageCarriesItsMessagesTrackersAndWhetherMoreFollow()
    {
        // One page holding two messages, a tracker naming another organization's next item, and a
        // flag saying more pages exist for all organizations.
        String xml = "<GetMessageListResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\"><Messages>"
                + "<Message><ObjectID>M1</ObjectID><Subject>Lab</Subject><Date>2024-05-03T09:30:00</Date><Read>false</Read>"
                + "<From><Name>Rosa Reyes, MD</Name><ObjectID>R1</ObjectID><IsPCP>true</IsPCP></From>"
                + "<HasIncompleteTask>true</HasIncompleteTask><Note_ID>42</Note_ID>"
                + "<OrgInfo><OrganizationID>CL</OrganizationID><OrganizationName>CareLink</OrganizationName><IsExternal>true</IsExternal></OrgInfo></Message>"
                + "<Message><ObjectID>M2</ObjectID><Read>true</Read><Note_ID>88</Note_ID>"
                + "<From><Name>Nurses</Name><ObjectID>S 1|S 2</ObjectID><RecipTemplate>WPMessageRecipientTemplateList</RecipTemplate></From>"
                + "<MessageTask><Name>Form</Name><ObjectID>T1</ObjectID><IsCompleted>false</IsCompleted><Type>x</Type></MessageTask></Message>"
                + "</Messages><NextMessagesFromCommunity><IncrementalLoadingTracker><Organization><OrganizationID>LC</OrganizationID>"
                + "<IsExternal>false</IsExternal></Organization><NextItemID>10</NextItemID></IncrementalLoadingTracker></NextMessagesFromCommunity>"
                + "<LoadMoreForAllOrgs>true</LoadMoreForAllOrgs></GetMessageListResponse>";
        GetMessageListResponse page = XmlUtil.parseObject(xml, "GetMessageListResponse", GetMessageListResponse.class);

        assertEquals(2, page.getMessages().size());
        assertTrue(page.getLoadMoreForAllOrgs());
        // NextItemID is kept as text.
        assertEquals("10", page.getNextMessagesFromCommunity().get(0).getNextItemID());
        Message lab = page.getMessages().get(0);
        assertFalse(lab.getRead());
        assertTrue(lab.getHasIncompleteTask());
        assertTrue(lab.getOrganization().isExternal());
        assertEquals("CareLink", lab.getFrom().getOrganization().getOrganizationName());
        // IsPCP true adds a PCP suffix to the sender's name.
        assertEquals("Rosa Reyes, MD PCP", lab.getFrom().getFormattedName(_context));
        // getNoteId maps Note_ID to a no-reply reason: 42 gives the unspecified reason and 88 the
        // automated-message reason.
        assertEquals(Message.NoReplyReason.kNoReplyReasonUnspecified, lab.getNoteId());
        Message pool = page.getMessages().get(1);
        assertEquals(Message.NoReplyReason.kNoReplyReasonAutomatedMessage, pool.getNoteId());
        // A sender with the list template is shown with a (list) suffix.
        assertEquals("Nurses (list)", pool.getFrom().getFormattedName(_context));
        // A type that is not a number leaves none of the known types.
        assertEquals(0, pool.getTasks().get(0).getType());
    }

    @Test
    public void attachmentSettingsAllowOnlyTheirKindsAndExtensions()
    {
        // MaxAllowed has blanks around the number, and they are ignored.
        AttachmentSettings settings = XmlUtil.parseObject("<AttachmentSettings><MaxAllowed> 3 </MaxAllowed>"
                + "<ImagesAllowed>true</ImagesAllowed><VideosAllowed>false</VideosAllowed><MaxImageSize>5120</MaxImageSize>"
                + "<AllowedImageExtensions><string>jpg</string><string>png</string></AllowedImageExtensions>"
                + "<AllowedVideoExtensions><string>mp4</string></AllowedVideoExtensions></AttachmentSettings>",
                "AttachmentSettings", AttachmentSettings.class);

        assertEquals(3, settings.getMaxAllowed());
        assertEquals(5120, settings.getMaxImageSize());
        // Extension checks ignore case, and a null extension is refused.
        assertTrue(settings.isImageExtensionAllowed("PNG"));
        assertFalse(settings.isImageExtensionAllowed("gif"));
        assertFalse(settings.isImageExtensionAllowed(null));
        // Videos are off, whatever the extension list says.
        assertFalse(settings.isVideoExtensionAllowed("mp4"));
    }

    @Test
    public void aProviderIsInAPoolOnlyAsAnSPair()
    {
        // A pool ID is a |-separated list of entries, each a type letter and an ID.
        MessageRecipient pool = XmlUtil.parseObject("<WPMessageRecipient><ObjectID>S 123|E 45|s 7</ObjectID></WPMessageRecipient>",
                "WPMessageRecipient", MessageRecipient.class);
        // The S letter matches in either case, as 7 shows. 45 under E is not a member, and 12 does
        // not match inside 123, so whole IDs are compared.
        assertTrue(recipient("123").isInPool(pool));
        assertTrue(recipient("7").isInPool(pool));
        assertFalse(recipient("45").isInPool(pool));
        assertFalse(recipient("12").isInPool(pool));
    }

    private static MessageRecipient recipient(String id)
    {
        return XmlUtil.parseObject("<From><ObjectID>" + id + "</ObjectID></From>", "From", MessageRecipient.class);
    }

    @Test
    public void viewersShowByNameGenericallyOrNotAtAll()
    {
        GetMessageViewersResponse generic = XmlUtil.parseObject("<GetMessageViewersResponse><Viewers><MessageViewer><Name>Bob</Name><ID>P2</ID>"
                + "</MessageViewer></Viewers><ViewerSetting>0</ViewerSetting><ConfidentialitySetting>1</ConfidentialitySetting></GetMessageViewersResponse>",
                "GetMessageViewersResponse", GetMessageViewersResponse.class);
        // The settings parsed from this XML give the generic mode; the remaining cases pass enum
        // values to the mapping directly.
        assertEquals(GetMessageViewersResponse.MessageViewerDisplayMode.GENERIC,
                MessagesUtil.getMessageViewerDisplayMode(generic.getConfidentiality(), generic.getSetting()));
        assertEquals(GetMessageViewersResponse.MessageViewerDisplayMode.SPECIFIC_NAMES, MessagesUtil.getMessageViewerDisplayMode(
                GetMessageViewersResponse.ConfidentialitySetting.YES, GetMessageViewersResponse.MessageViewerSetting.ALL_VIEWERS));
        // When neither setting is given, names are shown.
        assertEquals(GetMessageViewersResponse.MessageViewerDisplayMode.SPECIFIC_NAMES, MessagesUtil.getMessageViewerDisplayMode(
                GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED, GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED));
        // The NO and NO_VIEWERS pair hides the viewers.
        assertEquals(GetMessageViewersResponse.MessageViewerDisplayMode.HIDE, MessagesUtil.getMessageViewerDisplayMode(
                GetMessageViewersResponse.ConfidentialitySetting.NO, GetMessageViewersResponse.MessageViewerSetting.NO_VIEWERS));
    }
}
