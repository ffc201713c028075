/* Stand-in (see Wearable): the devices this one is connected to. Both programs run in this process, so the other
   device is always there, as one node. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    static final NodeClient INSTANCE = new NodeClient();

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(List.of(new Node(DataClient.LOCAL_NODE, "other device")));
    }
}
