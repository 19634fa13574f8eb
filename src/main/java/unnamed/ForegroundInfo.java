/*
 * Holds a notification id, a Notification and a foreground service type in final fields. Equality,
 * hashing and the debug string all use these three fields.
 */
package unnamed;

import android.app.Notification;

public final class ForegroundInfo
{
  public final int mForegroundServiceType;
  public final Notification mNotification;
  public final int mNotificationId;
  
  public ForegroundInfo(int notificationId, Notification notification, int foregroundServiceType) {
    mNotificationId = notificationId;
    mNotification = notification;
    mForegroundServiceType = foregroundServiceType;
  }
  
  @Override
  public final boolean equals(Object that) {
    if (this == that) {
      return true;
    }
    boolean result;
    if (that != null && ForegroundInfo.class == that.getClass()) {
      ForegroundInfo other = (ForegroundInfo) that;
      // The two ints are compared first, so Notification.equals runs only when both match; a null
      // mNotification then throws a NullPointerException.
      if (mNotificationId == other.mNotificationId && mForegroundServiceType == other.mForegroundServiceType) {
        result = mNotification.equals(other.mNotification);
      } else {
        result = false;
      }
    } else {
      result = false;
    }
    return result;
  }
  
  @Override
  public final int hashCode() {
    // For example, id 1 and type 2 give (1*31+2)*31 = 1023, which is added to the notification's
    // hash; a null notification throws here.
    return mNotification.hashCode() + ((mNotificationId * 31 + mForegroundServiceType) * 31);
  }
  
  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder("ForegroundInfo{mNotificationId=");
    builder.append(mNotificationId);
    builder.append(", mForegroundServiceType=");
    builder.append(mForegroundServiceType);
    builder.append(", mNotification=");
    builder.append(mNotification);
    builder.append('}');
    return builder.toString();
  }
}
