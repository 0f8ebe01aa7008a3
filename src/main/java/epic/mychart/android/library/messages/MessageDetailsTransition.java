package epic.mychart.android.library.messages;

import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * The shared-element transition between a message row and the message details: the shared view
 * moves and resizes back into place while its transform and images follow together.
 */
public class MessageDetailsTransition extends TransitionSet
{
    public MessageDetailsTransition()
    {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new ChangeBounds())
                .addTransition(new ChangeTransform())
                .addTransition(new ChangeImageTransform());
    }
}
