package com.user.derekpoon.networkusage;

/**
 * Bytes received and sent over one query, in total and split into local and roaming. Every total
 * starts at 0 and only grows.
 */
class Usage {

    private long mRx;
    private long mTx;
    private long mRx_local;
    private long mTx_local;
    private long mRx_roaming;
    private long mTx_roaming;

    void incRx(long bytes) {
        mRx += bytes;
    }

    void incTx(long bytes) {
        mTx += bytes;
    }

    void incRx_local(long bytes) {
        mRx_local += bytes;
    }

    void incTx_local(long bytes) {
        mTx_local += bytes;
    }

    void incRx_roaming(long bytes) {
        mRx_roaming += bytes;
    }

    void incTx_roaming(long bytes) {
        mTx_roaming += bytes;
    }

    long getRx() {
        return mRx;
    }

    long getTx() {
        return mTx;
    }

    long getRx_local() {
        return mRx_local;
    }

    long getTx_local() {
        return mTx_local;
    }

    long getRx_roaming() {
        return mRx_roaming;
    }

    long getTx_roaming() {
        return mTx_roaming;
    }
}
