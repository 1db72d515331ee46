package io.evrebex.foundation.serializer.jackson;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The agent's ObjectMapper. Its parser reads strings of any length: a recorded body is read back
 * whatever size the application handled, instead of failing at Jackson's default string limit.
 */
public class SpObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    public SpObjectMapper() {
        super(JsonFactory.builder()
                .streamReadConstraints(StreamReadConstraints.builder().maxStringLength(Integer.MAX_VALUE).build())
                .build());
    }

    protected SpObjectMapper(SpObjectMapper src) {
        super(src);
    }

    @Override
    public ObjectMapper copy() {
        _checkInvalidCopy(SpObjectMapper.class);
        return new SpObjectMapper(this);
    }
}
