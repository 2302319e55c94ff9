package factory

/** A provider that another provider is bound to. */
interface ProviderFactory : provider.Provider
