/*
 * Builds one catalog item per built-in scene, in sorted scene-id order, describing which model,
 * provider and transport the scene resolves to. Provider profiles come from the config store plus
 * an optional platform profile and are indexed by id; bindings come from SceneModelBindingStore. A
 * scene with no binding of its own takes the first binding found along its inheritsModelFrom
 * chain. A binding replaces the scene's default model and transport only when its provider profile
 * exists and is configured; otherwise the defaults stay and the item's flags record why.
 */
package cn.com.cyvera.baselib.llm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public abstract class SceneModelCatalogResolver {
    public static ArrayList listCatalogItems() {
        // Copies the stored profiles so the platform profile can be appended without touching the
        // store's list; being put last, it replaces any stored profile with the same id in the map
        // below.
        List mutableList = new ArrayList(ModelProviderConfigStore.INSTANCE.listProfiles());
        ModelProviderProfile officialProfileOrNull = PlatformAiProvisioner.officialProfileOrNull();
        if (officialProfileOrNull != null) {
            mutableList.add(officialProfileOrNull);
        }
        Iterable<ModelProviderProfile> iterable = mutableList;
        // Sizes the map for the expected profile count, never below 16.
        int mapCapacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
        for (ModelProviderProfile modelProviderProfile : iterable) {
            linkedHashMap.put(modelProviderProfile.id, modelProviderProfile);
        }
        Map bindingMap = SceneModelBindingStore.getBindingMap();
        // Sorting the scene ids gives a stable item order; ids with no runtime profile are
        // skipped.
        Iterable sorted = CollectionsKt.sorted((Iterable) ((Map) ModelSceneRegistry.INSTANCE.getBuiltinSceneMap()).keySet());
        ArrayList arrayList = new ArrayList();
        Iterator it2 = sorted.iterator();
        while (it2.hasNext()) {
            ModelSceneRegistry.SceneRuntimeProfile runtimeProfile = ModelSceneRegistry.getRuntimeProfile((String) it2.next());
            if (runtimeProfile != null) {
                arrayList.add(runtimeProfile);
            }
        }
        Iterable<ModelSceneRegistry.SceneRuntimeProfile> iterable2 = arrayList;
        ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable2, 10));
        for (ModelSceneRegistry.SceneRuntimeProfile modelSceneRegistry$SceneRuntimeProfile : iterable2) {
            SceneModelBindingEntry sceneModelBindingEntry = (SceneModelBindingEntry) bindingMap.get(modelSceneRegistry$SceneRuntimeProfile.sceneId);
            SceneModelBindingEntry resolvedEntry;
            if (sceneModelBindingEntry == null) {
                // Follow the inheritance chain, stopping on cycles
                Set visited = new LinkedHashSet();
                String inheritsModelFrom = modelSceneRegistry$SceneRuntimeProfile.inheritsModelFrom;
                resolvedEntry = null;
                while (inheritsModelFrom != null && visited.add(inheritsModelFrom)) {
                    resolvedEntry = (SceneModelBindingEntry) bindingMap.get(inheritsModelFrom);
                    if (resolvedEntry != null) {
                        break;
                    }
                    ModelSceneRegistry.SceneRuntimeProfile parentProfile = ModelSceneRegistry.getRuntimeProfile(inheritsModelFrom);
                    inheritsModelFrom = parentProfile != null ? parentProfile.inheritsModelFrom : null;
                }
            } else {
                resolvedEntry = sceneModelBindingEntry;
            }
            String providerProfileId;
            // Null when there is no resolved entry, it names no provider, or that id is not among
            // the known profiles.
            ModelProviderProfile modelProviderProfile2 = (resolvedEntry == null || (providerProfileId = resolvedEntry.getProviderProfileId()) == null) ? null : (ModelProviderProfile) linkedHashMap.get(providerProfileId);
            // The binding only takes effect when its provider exists and is configured
            boolean useBinding = resolvedEntry != null && modelProviderProfile2 != null && modelProviderProfile2.isConfigured();
            // Set only for the scene's own binding whose provider id is null or unknown; a broken
            // inherited binding leaves it false.
            boolean z = sceneModelBindingEntry != null && modelProviderProfile2 == null;
            String str2 = modelSceneRegistry$SceneRuntimeProfile.sceneId;
            String str3 = modelSceneRegistry$SceneRuntimeProfile.description;
            String str4 = modelSceneRegistry$SceneRuntimeProfile.model;
            // With an unusable binding, such as one whose provider exists but is not configured,
            // the scene's default model is reported.
            String modelId = useBinding ? resolvedEntry.getModelId() : str4;
            String str5 = useBinding ? modelProviderProfile2.id : null;
            String str6 = useBinding ? modelProviderProfile2.name : null;
            // The explicit provider id and name describe the scene's own binding even when it is
            // not in effect; the name is null if that id is unknown.
            String explicitProviderProfileId = sceneModelBindingEntry != null ? sceneModelBindingEntry.getProviderProfileId() : null;
            String providerProfileId1;
            ModelProviderProfile modelProviderProfile;
            String str;
            if (sceneModelBindingEntry != null && (providerProfileId1 = sceneModelBindingEntry.getProviderProfileId()) != null
                    && (modelProviderProfile = (ModelProviderProfile) linkedHashMap.get(providerProfileId1)) != null) {
                str = modelProviderProfile.name;
            } else {
                str = null;
            }
            // An applied binding always switches the transport to OPENAI_COMPATIBLE, whatever the
            // scene's default.
            String wireValue = (useBinding ? ModelSceneRegistry.SceneTransport.OPENAI_COMPATIBLE : modelSceneRegistry$SceneRuntimeProfile.transport).getWireValue();
            String wireValue2 = modelSceneRegistry$SceneRuntimeProfile.configSource.getWireValue();
            // True only when the scene's own binding is in effect; an inherited binding in effect
            // still gives false.
            boolean z3 = sceneModelBindingEntry != null && useBinding;
            String modelId2 = sceneModelBindingEntry != null ? sceneModelBindingEntry.getModelId() : null;
            // Reports whether the resolved provider, own or inherited, is configured, independent
            // of the binding being applied.
            boolean z2 = modelProviderProfile2 != null && modelProviderProfile2.isConfigured();
            arrayList2.add(new SceneCatalogItem(str2, str3, str4, modelId, str5, str6, explicitProviderProfileId, str, wireValue, wireValue2, z3, modelId2, z2, sceneModelBindingEntry != null, z));
        }
        return arrayList2;
    }
}
