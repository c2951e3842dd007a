/*
 * Holds an ordered list of profile names as a Mason object, serialized under "profiles" next to
 * the base "@controls". Instances come either from ProfileListBuilder, which collects names and
 * hands them over on build(), or from Jackson, which injects a NamespaceRegistry and reads the
 * controls and names from JSON. Building consumes the builder's list: the constructor wraps it
 * read-only and then resets the builder, so one builder can be reused without changing lists
 * already built.
 */
package com.talbetia.enterprise.server.rest.api.v4.profiles.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;

/**
 * An ordered list of available profiles.
 */
public class ProfileList
    extends MasonObject {
    public static class ProfileListBuilder
        extends MasonObjectBuilder<ProfileListBuilder, ProfileList> {

        List<String> m_profileList = new ArrayList<>();

        ProfileListBuilder() {
        }

        public ProfileListBuilder addProfile(final String profile) {
            m_profileList.add(profile);
            return this;
        }

        public ProfileListBuilder addProfiles(final List<String> profiles) {
            m_profileList.addAll(profiles);
            return this;
        }


        @Override
        protected void reset() {
            super.reset();
            m_profileList = new ArrayList<>();
        }

        @Override
        @NonNull
        public ProfileList build() {
            return new ProfileList(this);
        }
    }

    private final List<String> m_profileList;

    ProfileList(final ProfileListBuilder builder) {
        super(builder);
        m_profileList = Collections.unmodifiableList(builder.m_profileList);
        // Reset must come after the wrap: it swaps in a fresh list, so later addProfile calls
        // cannot reach the list this object views.
        builder.reset();
    }

    @JsonCreator
    private ProfileList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("profiles") final List<String> profileList) {
        super(namespaces, controls);
        // Stored as Jackson supplies it, without a read-only wrapper.
        m_profileList = profileList;
    }

    @JsonProperty(value = "profiles")
    public List<String> getProfiles() {
        return m_profileList;
    }

    public static ProfileListBuilder builder() {
        return new ProfileListBuilder();
    }
}
