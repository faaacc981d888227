// Client protection script: the agent fills in its configuration, {"policy": ..., "block": true|false}. Elements added
// to the page that load from another origin are reported on the browser console and, when blocking, removed.
(function () {
	var config = ${HDIV_CLIENT_PROTECTION_CONFIG};
	function check(node) {
		var url = node.src || node.href;
		if (!url || typeof url !== 'string' || url.indexOf('http') !== 0) {
			return;
		}
		var a = document.createElement('a');
		a.href = url;
		if (a.host !== location.host) {
			console.warn('Untrusted client access (' + config.policy + '): ' + url);
			if (config.block && node.parentNode) {
				node.parentNode.removeChild(node);
			}
		}
	}
	new MutationObserver(function (records) {
		for (var i = 0; i < records.length; i++) {
			for (var j = 0; j < records[i].addedNodes.length; j++) {
				check(records[i].addedNodes[j]);
			}
		}
	}).observe(document.documentElement, { childList: true, subtree: true });
})();
