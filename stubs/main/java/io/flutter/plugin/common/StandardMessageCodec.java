// Stand-in for the Flutter embedding's StandardMessageCodec: values pass as it would decode them.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
