package ua;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.greenrobot.eventbus.ThreadMode;

/**
 * 标记事件接收方法，可指定优先级、是否接收粘性事件以及投递线程模式。
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventSubscriber {
    // 是否接收粘性事件
    boolean sticky() default false;

    // 优先级
    int priority() default 0;

    // 投递线程模式，默认在发布线程中投递
    ThreadMode threadMode() default ThreadMode.POSTING;

}
