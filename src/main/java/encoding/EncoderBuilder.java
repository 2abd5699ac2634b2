/*
 * Collects per-class encoders in two maps, object encoders and value encoders, and builds a
 * Serializer that passes them to a new ObjectWriter on each call. Registering a class under one
 * kind removes it from the other, so a class has at most one encoder. The constructor presets
 * value encoders for String, Boolean and Date, and any type with no encoder reaches a fallback
 * that throws EncodingException. The serializer reads the maps, fallback and ignore-nulls flag
 * when serialize runs, so changes made after createEncoder still take effect.
 */
package encoding;

import com.google.firebase.encoders.EncodingException;

import app.config.EncoderConfigurator;
import app.config.EncoderRegistry;
import app.encode.ObjectEncoder;
import app.encode.Serializer;
import app.encode.ValueEncoder;
import app.encode.ValueEncoderContext;
import app.encode.ValueWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class EncoderBuilder implements EncoderRegistry {
    /**
     * Used as fallbackEncoder; it fails on any object whose class has no registered encoder and
     * puts the canonical class name in the message.
     */
    private static final ObjectEncoder defaultEncoder = (object, context) -> {
        throwUnknownType(object, (ValueWriter) context);
    };

    private static final ValueEncoder stringEncoder = (obj, enc) -> encodeString((String) obj, (ValueEncoderContext) enc);

    private static final ValueEncoder booleanEncoder = (obj, enc) -> encodeBoolean((Boolean) obj, (ValueEncoderContext) enc);

    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map objectEncoders = new HashMap();
    private final Map valueEncoders = new HashMap();
    private ObjectEncoder fallbackEncoder = defaultEncoder;
    private boolean ignoreNulls = false;

    public EncoderBuilder() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    private static void throwUnknownType(Object obj, ValueWriter d) {
        throw new EncodingException("Couldn't find encoder for type "
                + obj.getClass().getCanonicalName());
    }

    private static void encodeString(String value, ValueEncoderContext d) throws IOException {
        d.add(value);
    }

    private static void encodeBoolean(Boolean v, ValueEncoderContext d) throws IOException {
        d.add(v);
    }

    @Override
    public EncoderBuilder registerEncoder(Class clazz, ObjectEncoder objEncoder) {
        objectEncoders.put(clazz, objEncoder);
        // Removing the value encoder keeps the class in one map only, so this registration
        // replaces an earlier one of the other kind.
        valueEncoders.remove(clazz);
        return this;
    }

    public EncoderBuilder registerValueEncoder(Class clazz, ValueEncoder valueEncoder) {
        valueEncoders.put(clazz, valueEncoder);
        objectEncoders.remove(clazz);
        return this;
    }

    public Serializer createEncoder() {
        return new Serializer() {
            @Override
            public void serialize(Object value, Writer writer) throws IOException {
                ObjectWriter objectWriter = new ObjectWriter(writer, objectEncoders, valueEncoders,
                        fallbackEncoder, ignoreNulls);
                // The root value is encoded with false as the second argument, and finish is
                // called once per serialize after the root is written.
                objectWriter.encode(value, false);
                objectWriter.finish();
            }

            @Override
            public String encodeToString(Object value) {
                Writer writer = new StringWriter();
                // StringWriter does not throw IOException itself, so any IOException raised while
                // encoding is swallowed and the text written before it is returned.
                try {
                    serialize(value, writer);
                } catch (IOException e) {
                    // Unexpected behavior of string writer
                }
                return writer.toString();
            }
        };
    }

    public EncoderBuilder configure(EncoderConfigurator config){
        // The configurator registers its encoders on this builder, and the builder is returned for
        // chaining.
        config.configure(this);
        return this;
    }

    public EncoderBuilder setIgnoreNulls(boolean ignoreNull){
        // Read by every later serialize call, which passes it on to ObjectWriter.
        ignoreNulls = ignoreNull;
        return this;
    }

    private static final class DateEncoder implements ValueEncoder {

        // ISO 8601 timestamp with milliseconds, always in UTC
        private static final DateFormat isoFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",  Locale.US);

        static {
            // Without this the literal Z would label local time as UTC; for example, epoch
            // millisecond 0 formats as 1970-01-01T00:00:00.000Z.
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Object obj, Object d) throws IOException {
            encodeDate((Date) obj, (ValueEncoderContext) d);
        }

        public void encodeDate(Date date, ValueEncoderContext d) throws IOException {
            d.add(isoFormat.format(date));
        }
    }
}
