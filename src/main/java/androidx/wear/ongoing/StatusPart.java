package androidx.wear.ongoing;

import parcel.PartParcelable;

// Base type of the parts held by an OngoingActivityStatus.
abstract class StatusPart implements PartParcelable {
}
