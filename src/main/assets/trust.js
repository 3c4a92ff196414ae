// A web3 provider that asks the app (the `trust` interface) for the account, signatures and
// transactions, and sends other JSON-RPC calls to the Ethereum node.
(function () {
  var nextId = 1, pending = {};
  // Which param the app gets for each request that it answers itself.
  var appParams = { eth_requestAccounts: -1, eth_accounts: -1, eth_sign: 1, personal_sign: 0,
    eth_signTypedData_v3: 1, eth_signTypedData_v4: 1, eth_sendTransaction: 0 };

  function settle(id, ok, value) {
    var callbacks = pending[id];
    delete pending[id];
    if (callbacks) callbacks[ok ? 0 : 1](ok ? value : new Error(value));
  }
  window.onSignSuccessful = function (id, result) { settle(id, true, result); };
  window.onSignError = function (id, error) { settle(id, false, error); };

  function TrustProvider(rpcUrl) { this.rpcUrl = rpcUrl; }
  TrustProvider.prototype.request = function (args) {
    var params = args.params || [], index = appParams[args.method], id = nextId++;
    if (index !== undefined) {
      return new Promise(function (resolve, reject) {
        pending[id] = [resolve, reject];
        var value = index < 0 ? '' : params[index];
        trust.postMessage(args.method, id, typeof value === 'string' ? value : JSON.stringify(value));
      });
    }
    return fetch(this.rpcUrl, { method: 'POST', headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ jsonrpc: '2.0', id: id, method: args.method, params: params }) })
      .then(function (response) { return response.json(); })
      .then(function (reply) { if (reply.error) throw reply.error; return reply.result; });
  };
  TrustProvider.prototype.enable = function () { return this.request({ method: 'eth_requestAccounts' }); };
  TrustProvider.prototype.sendAsync = function (payload, callback) {
    this.request(payload).then(function (result) {
      callback(null, { id: payload.id, jsonrpc: '2.0', result: result });
    }, callback);
  };
  TrustProvider.prototype.send = function (payload, callbackOrParams) {
    if (typeof payload === 'string') return this.request({ method: payload, params: callbackOrParams });
    this.sendAsync(payload, callbackOrParams);
  };
  window.TrustProvider = TrustProvider;
})();
