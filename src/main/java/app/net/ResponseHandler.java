/*
 * Carries request events from worker threads to the Looper given to the constructor. Each send
 * method posts a Message whose what code is START, SUCCESS, FAILURE or FINISH. handleMessage runs
 * on that Looper's thread, unpacks the message and calls the matching overridable hook.
 */
package app.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 请求结果分发：工作线程发送消息，回调在构造时给定的 Looper 线程执行
 */
public class ResponseHandler extends Handler {
    private static final int START = 0, SUCCESS = 1, FAILURE = 2, FINISH = 3;

    public ResponseHandler(Looper looper) {
        super(looper);
    }

    public final void sendStartMessage() {
        sendMessage(obtainMessage(START));
    }

    public final void sendSuccessMessage(int statusCode, String response) {
        // The status code rides in arg1 and the body in obj; onSuccess receives only the body.
        sendMessage(obtainMessage(SUCCESS, statusCode, 0, response));
    }

    public final void sendFailureMessage(Throwable error, String msg) {
        // A Message has a single obj, so the error and text are packed into an Object[] and
        // unpacked by position in handleMessage.
        sendMessage(obtainMessage(FAILURE, new Object[]{error, msg}));
    }

    public final void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START:
                onStart();
                break;
            case SUCCESS:
                onSuccess((String) msg.obj);
                break;
            case FAILURE:
                Object[] failure = (Object[]) msg.obj;
                onFailure((Throwable) failure[0], (String) failure[1]);
                break;
            case FINISH:
                onFinish();
                break;
        }
    }

    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(Throwable error, String msg) {
    }

    public void onFinish() {
    }
}
