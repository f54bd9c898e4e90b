package com.bellebex.backtrack

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.google.mlkit.common.sdkinternal.MlKitContext
import javax.inject.Named
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.internal.AndroidTestEnvironment
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec
import org.robolectric.internal.ShadowProvider
import org.robolectric.manifest.AndroidManifest
import org.robolectric.pluginapi.Sdk
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration
import stubs.camera.StandInBackCamera
import stubs.credentials.StandInCredentialManager
import stubs.keystore.InMemoryAndroidKeyStore

/**
 * Robolectric as the app's host, as on a device: the manifest's content providers (androidx.startup's
 * WorkManager and lifecycle initializers, ML Kit's) are installed before BacktrackApp.onCreate, and
 * the stand-ins for the Android Keystore, the back camera and the Google credential picker are
 * installed.
 */
class BacktrackTestRunner(testClass: Class<*>) : RobolectricTestRunner(
    testClass,
    defaultInjector().bind(TestEnvironmentSpec::class.java, TestEnvironmentSpec(Environment::class.java)).build()
) {
    class Environment(
        @Named("runtimeSdk") runtimeSdk: Sdk,
        @Named("compileSdk") compileSdk: Sdk,
        shadowProviders: Array<ShadowProvider>,
        lifecyclePlugins: Array<TestEnvironmentLifecyclePlugin>
    ) : AndroidTestEnvironment(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins) {
        init {
            setInstallContentProviders(true)
        }

        override fun setUpApplicationState(tmpDirName: String, config: Configuration, appManifest: AndroidManifest) {
            super.setUpApplicationState(tmpDirName, config, appManifest)
            StandInBackCamera.install(RuntimeEnvironment.getApplication())
        }

        /**
         * A device starts a new process for each run: ML Kit's once-per-process context and the view
         * model factory that holds the previous Application are cleared, and no Google account is
         * left on the credential picker.
         */
        override fun resetState() {
            super.resetState()
            StandInCredentialManager.googleAccount = null
            MlKitContext::class.java.getDeclaredField("zzb").apply { isAccessible = true }.set(null, null)
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        }
    }

    init {
        InMemoryAndroidKeyStore.install()
    }

    override fun getExtraShadows(frameworkMethod: FrameworkMethod): Array<Class<*>> =
        super.getExtraShadows(frameworkMethod) + StandInCredentialManager::class.java
}
