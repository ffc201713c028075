package app.viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/** State of the subscriptions screen shared with its activity: the total of new episodes and refresh time-outs. */
public class SubscriptionsViewModel extends ViewModel {
    private final MutableLiveData<Integer> totalCount = new MutableLiveData<>(0);
    private final MutableLiveData<Boolean> refreshTimedOut = new MutableLiveData<>(false);

    public void setTotalCount(int count) {
        totalCount.setValue(count);
    }

    /** The watch did not answer a refresh in time. */
    public void onRefreshTimeout() {
        refreshTimedOut.setValue(true);
    }

}
