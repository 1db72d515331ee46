package io.evrebex.attr.adapter.servlet;

import com.google.auto.service.AutoService;

import io.evrebex.agent.bootstrap.model.MockCategoryType;
import io.evrebex.agent.bootstrap.model.SpMocker;
import io.evrebex.attr.runtime.AttrSinkBuffer;
import io.evrebex.inst.runtime.spi.MockerTagEnricher;

import java.util.HashMap;
import java.util.Map;

/**
 * Servlet-specific {@link MockerTagEnricher}: for an entry-point
 * {@link SpMocker}, drain the thread-local {@link AttrSinkBuffer} and merge
 * the collected attributes into {@link SpMocker#getTags()}.
 *
 * <p>Auto-discovered via {@link AutoService}.</p>
 */
@AutoService(MockerTagEnricher.class)
public final class ServletMockerTagEnricher implements MockerTagEnricher {

    @Override
    public void enrich(SpMocker mocker) {
        if (mocker == null) return;

        // Only entry-point mockers carry the request attributes.
        MockCategoryType type = mocker.getCategoryType();
        if (type == null || !type.isEntryPoint()) return;

        // Draining empties the thread-local buffer, so only the first entry mocker enriched after
        // the rules ran receives these attributes.
        Map<String, String> attrs = AttrSinkBuffer.drain();
        if (attrs.isEmpty()) return;

        // Copy existing tags (if any) and add the attributes; attributes win on key clashes.
        Map<String, String> existing = mocker.getTags();
        // A new map is always built and set, so the mocker's original tag map is never modified.
        Map<String, String> merged = existing == null
                ? new HashMap<String, String>(attrs.size())
                : new HashMap<String, String>(existing);
        merged.putAll(attrs);
        mocker.setTags(merged);
    }
}
