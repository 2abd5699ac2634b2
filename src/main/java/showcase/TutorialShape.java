package showcase;

/**
 * The outline a showcase step draws around its target view: the storage-list button of the start
 * page is highlighted with this shape.
 */
public class TutorialShape {
}
