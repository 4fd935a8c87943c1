/*
 * Routes calls on a dynamic proxy to the main thread of the shared LoginCallbackManager. onResult
 * posts its first argument as a ResultDeliveryTask, and any other method posts an
 * ErrorDispatchTask with a fixed message.
 */
package app.login;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

// 动态代理处理类
public final class CallbackInvocationHandler implements InvocationHandler {
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        if ("onResult".equals(method.getName())) {
            LoginCallbackManager manager = LoginCallbackManager.getInstance();
            // The first argument is cast to String, so any other type throws ClassCastException
            // here.
            String result = (String) args[0];
            manager.mainHandler.post(new ResultDeliveryTask(manager, result));
        } else {
            LoginCallbackManager manager = LoginCallbackManager.getInstance();
            manager.mainHandler.post(new ErrorDispatchTask(manager, "调用失败"));
        }
        return null;
    }
}
