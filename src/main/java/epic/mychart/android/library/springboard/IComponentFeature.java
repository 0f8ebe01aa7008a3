package epic.mychart.android.library.springboard;

/**
 * A springboard tile whose intent opens a component screen. Its intent is started as is.
 */
public interface IComponentFeature extends IFeature
{
}
