/*
 * Cuts a list of row maps into successive upload parts, each made of the joined "value" strings of
 * consecutive rows plus a comma-terminated list of their "ID"s. startBatch opens a part at
 * rowIndex, and buildBatch fills it until a size limit is reached or the list ends. buildBatch
 * then moves rowIndex past every row it examined, so the next part starts where this one ended.
 * The retry and send counters let the sender resend the last body and decide when to give up.
 */
package com.zaltavik.analysis.http.session;

import com.zaltavik.analysis.db.DbConstants;

import java.util.List;
import java.util.Map;

public class BatchRequest {
    public List dataList;
    private int rowIndex;
    private int dataSize;
    private int groupSize;
    private int msgCount;
    private String idList;
    private String messageBody;
    private int sendCount;
    private int retryCount;
    private int buildCount;
    public int sequenceNo;
    private boolean full;

    public BatchRequest(List list) {
        this.dataList = list;
    }

    public boolean isFull() {
        return this.full;
    }

    public int getRetryTimes() {
        return this.retryCount;
    }

    public void resetRetry() {
        this.retryCount = 0;
    }

    public boolean hasRetryLeft() {
        // Allows three retries after the first attempt: counts 0, 1 and 2 pass, and 3 fails.
        return this.retryCount < 3;
    }

    public void incRetry() {
        ++this.retryCount;
    }

    public void incSendCount() {
        ++this.sendCount;
    }

    public boolean isSendExhausted() {
        // True only once more than 128 sends are counted, since the test is strictly greater than
        // 128.
        return this.sendCount > 128;
    }

    public String getMessageBody() {
        return this.messageBody;
    }

    public String getIdList() {
        return this.idList;
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public int getDataSize() {
        return this.dataSize;
    }

    /**
     * Returns the row's ID as an int, with a Long narrowed by intValue, or -1 when the map is
     * null, lacks the key, or holds another type.
     */
    private int parseId(Map map) {
        if (map != null && map.containsKey("ID")) {
            Object id = map.get("ID");
            if (id instanceof Integer) {
                return (Integer)id;
            }
            if (id instanceof Long) {
                return ((Long)id).intValue();
            }
        }
        return -1;
    }

    private String parseValue(Map map) {
        if (map != null && map.containsKey("value")) {
            Object obj = map.get("value");
            if (obj instanceof String) {
                return (String)obj;
            }
        }
        return null;
    }

    public boolean hasMoreData() {
        return this.dataList != null && this.rowIndex < this.dataList.size();
    }

    public int getBuildCount() {
        return this.buildCount;
    }

    public int getGroupSize() {
        return this.groupSize;
    }

    /**
     * Clears the counters and the previous body and id list so the new part starts empty, then
     * builds from the current row index.
     */
    public String startBatch() {
        this.msgCount = 0;
        this.dataSize = 0;
        this.groupSize = 0;
        this.idList = null;
        this.messageBody = null;
        return this.buildBatch();
    }

    public String buildBatch() {
        int i = 0;
        if (this.hasMoreData()) {
            int startIndex = this.rowIndex;
            int size = this.dataSize;
            this.full = false;
            StringBuilder messageBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            if (this.idList != null) {
                idBuilder.append(this.idList);
                this.idList = null;
            }
            if (this.messageBody != null) {
                messageBuilder.append(this.messageBody);
                this.messageBody = null;
            }
            for (i = startIndex; i < this.dataList.size(); ++i) {
                Object item = this.dataList.get(i);
                // Rows that are not maps or have no string value are skipped, but they still count
                // toward groupSize and are passed over by rowIndex.
                if (!(item instanceof Map)) continue;
                Map map = (Map)item;
                String msg = this.parseValue(map);
                if (msg == null) continue;
                // The first messages may fill a larger payload, later ones only a smaller one
                if (DbConstants.MAX_MESSAGE_COUNT > this.msgCount++) {
                    // msgCount is already incremented here, so the first message is always taken:
                    // a 60000-character first message is appended, while a later one is refused
                    // once the total would reach 49152.
                    if (msg.length() + size >= DbConstants.MAX_PAYLOAD_LARGE && this.msgCount >= 2) {
                        this.full = true;
                        break;
                    }
                    size += msg.length();
                    messageBuilder.append(msg);
                    idBuilder.append(this.parseId(map)).append(",");
                    continue;
                }
                // From the 101st message on, the whole part, including what it already holds, must
                // stay below 16384, so a part already at that size stops at the next message.
                if (msg.length() + size >= DbConstants.MAX_PAYLOAD_SMALL) {
                    this.full = true;
                    break;
                }
                size += msg.length();
                messageBuilder.append(msg);
                idBuilder.append(this.parseId(map)).append(",");
            }
            this.buildCount++;
            // When the part is full, i stops at the message that did not fit, so that row starts
            // the next part.
            int count = i - startIndex;
            this.rowIndex += count;
            this.dataSize = size;
            this.groupSize = count;
            this.idList = idBuilder.toString();
            this.messageBody = messageBuilder.toString();
        }
        return this.messageBody;
    }

    /**
     * Joins any pending id list with the IDs of every map row from rowIndex onward, putting a
     * comma between rows but not after the last list element, and clears idList.
     */
    public String collectIds() {
        StringBuilder ids = new StringBuilder();
        if (this.idList != null) {
            ids.append(this.idList);
            if (!this.idList.isEmpty() && !this.idList.endsWith(",")) {
                ids.append(",");
            }
            this.idList = null;
        }
        for (int i = this.rowIndex; i < this.dataList.size(); ++i) {
            Object item = this.dataList.get(i);
            if (!(item instanceof Map)) continue;
            Map map = (Map)item;
            ids.append(this.parseId(map));
            if (i >= this.dataList.size() - 1) continue;
            ids.append(",");
        }
        return ids.toString();
    }
}
