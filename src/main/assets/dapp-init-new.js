// Puts the provider of trust.js where pages look for it.
window.ethereum = new TrustProvider(trust.getRpcUrl());
window.web3 = { currentProvider: window.ethereum };
