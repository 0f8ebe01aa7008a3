/*
 * Holds the base64 text of a provider photo read from the response, and decodes it on request into
 * a drawable bound to the context's resources.
 */
package epic.mychart.android.library.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.Base64;

import epic.mychart.android.library.custominterfaces.IObject;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * The response to {@link ProviderBlobImageRequest}: {@code <GetProviderPhotoBlobResponse><Photo>base64 image</Photo>}.
 */
public class ProviderBlobImageResponse implements IObject {
	/**
	 * Stays empty when no Photo element arrives, which makes the getter return null.
	 */
	private String _photo = "";

	@Override
	public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
		for (int event = parser.next(); XmlUtil.checkParseLoop(parser, event, endTag); event = parser.next()) {
			// Matched without regard to case; if Photo occurs more than once, the last one wins.
			if (event == XmlPullParser.START_TAG && XmlUtil.getElementNameWithoutNamespace(parser).equalsIgnoreCase("Photo")) {
				_photo = parser.nextText();
			}
		}
	}

	/**
	 * @param context The context, for the resources.
	 * @return The photo, or null when the response held none or it could not be decoded.
	 */
	@Nullable
	public BitmapDrawable getProviderImageBitmapDrawable(Context context) {
		if (StringUtil.isNullOrEmpty(_photo)) {
			return null;
		}
		byte[] bytes;
		try {
			// Malformed base64 makes decode throw IllegalArgumentException, which becomes a null
			// result.
			bytes = Base64.decode(_photo, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not an image format Android can read.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}
}
