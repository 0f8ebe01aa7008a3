/*
 * Holds a wait-list entry: its csn, an optional current appointment, an optional linked
 * appointment and a list of offers. The data is filled either by parse from XML or by the Parcel
 * constructor. During parsing, each offer receives this entry as its parent before it is stored.
 * The Parcel constructor and writeToParcel share a fixed order: csn, current appointment, linked
 * appointment, offers.
 */
package epic.mychart.android.library.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaitListEntry implements IParcelable
{
    //region Members
    private String csn;

    private AutoWaitListAppointment currentAppointment;

    private AutoWaitListAppointment linkedAppointment;

    /**
     * The list is final and is only ever appended to. Parsing more than one Offers element
     * therefore adds all of their offers to the same list. The capacity of 3 is only an initial
     * size, not a limit.
     */
    private final ArrayList<Offer> offers = new ArrayList<>(3);
    //endregion

    //region XmlParsing
    /**
     * Constructor
     */
    public WaitListEntry()
    {
        super();
    }

    /**
     * Parse members from the passed-in parser
     *
     * @param parser  Parser that contains wait list entry info
     * @param endName End tag for indicating when parsing is complete
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parse( XmlPullParser parser, String endName ) throws XmlPullParserException, IOException
    {
        String elementName;

        for( int event = parser.next(); XmlUtil.checkParseLoop( parser, event, endName ); event = parser.next() )
        {
            if( event == XmlPullParser.START_TAG )
            {
                // Names are lower-cased with Locale.US so that the comparisons below do not depend
                // on the device's locale or on the tag's case.
                elementName = XmlUtil.getElementNameWithoutNamespace( parser ).toLowerCase( Locale.US );
                if( elementName.equals( "linkedappointment" ) )
                {
                    // An element marked nil leaves that appointment field null, so callers of the
                    // getters must handle null.
                    if( !XmlUtil.isNilObject( parser ) )
                    {
                        linkedAppointment = new AutoWaitListAppointment();
                        // The child parser stops at the element's own end tag. Passing a different
                        // end name would let it consume tags that belong to this entry.
                        linkedAppointment.parse( parser, "LinkedAppointment" );
                    }
                }
                else if( elementName.equals( "currentappointment" ) )
                {
                    if( !XmlUtil.isNilObject( parser ) )
                    {
                        currentAppointment = new AutoWaitListAppointment();
                        currentAppointment.parse( parser, "CurrentAppointment" );
                    }
                }
                else if( elementName.equals( "csn" ) )
                {
                    csn = parser.nextText();
                }
                else if( elementName.equals( "offers" ) )
                {
                    for( Offer offer : XmlUtil.parseList( parser, "Offer", "Offers", Offer.class ).getObjectList() )
                    {
                        // Each parsed offer is given a back-reference to this entry before it is
                        // added to offers.
                        offer.setParent(this);
                        offers.add( offer );
                    }
                }

            }
        }
    }
    //endregion

    //region Parcelable
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel outParcel, int flags )
    {
        outParcel.writeString( csn );
        // writeParcelable also accepts a null appointment, so entries without a current or linked
        // appointment still parcel correctly.
        outParcel.writeParcelable( currentAppointment, flags );
        outParcel.writeParcelable( linkedAppointment, flags );
        outParcel.writeTypedList( offers );
    }

    public WaitListEntry( Parcel inParcel )
    {
        super();

        csn = inParcel.readString();
        // Uses AutoWaitListAppointment's class loader to rebuild the object that writeParcelable
        // stored. The two appointments must be read in the same order they were written.
        currentAppointment = inParcel.readParcelable( AutoWaitListAppointment.class.getClassLoader() );
        linkedAppointment = inParcel.readParcelable( AutoWaitListAppointment.class.getClassLoader() );
        // readTypedList fills the existing final list instead of replacing it.
        inParcel.readTypedList( offers, Offer.CREATOR );
    }

    public static final Parcelable.Creator<WaitListEntry> CREATOR = new Parcelable.Creator<WaitListEntry>()
    {
        @Override
        public WaitListEntry createFromParcel( Parcel inParcel )
        {
            return new WaitListEntry( inParcel );
        }

        @Override
        public WaitListEntry[] newArray( int size )
        {
            return new WaitListEntry[size];
        }
    };
    //endregion

    //region Getters / Setters
    /**
     * Get the current appointment in the waitlist
     *
     * @return The current appointment
     */
    public AutoWaitListAppointment getCurrentAppointment()
    {
        return this.currentAppointment;
    }

    /**
     * Get the linked appointment in the waitlist
     *
     * @return The linked appointment
     */
    public AutoWaitListAppointment getLinkedAppointment()
    {
        return this.linkedAppointment;
    }

    /**
     * Get the list of offers on the waitlist
     *
     * @return The waitlist offers
     */
    public ArrayList<Offer> getOffers()
    {
        // Returns the internal list itself, so any change the caller makes also changes this
        // entry's offers.
        return this.offers;
    }

    public String getCSN()
    {
        return csn;
    }

    //endregion
}
