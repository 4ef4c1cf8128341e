/*
 * Builds a dynamic proxy of an interface and logs each call to a shared list as the method name
 * plus its arguments. Answers are looked up by method name alone, so overloads share one answer.
 * Without an answer, boolean methods give false, int methods give 0 and all others give null.
 */
package com.norbero.client.weave.servlet;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Interface stand-ins for servlet tests: answers by method name, every call recorded. */
final class Fakes {

    private Fakes() {
    }

    static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args);
            }
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null;
        }));
    }
}
