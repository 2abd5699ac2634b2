/*
 * An empty abstract base type that declares no members.
 */
package org.dalvero.zipperplus.photocalendar;

public abstract class PhotoCalendarBase
{
}
