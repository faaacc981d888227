// CSRF token script: the agent fills in the token name, whether GET requests carry the token, and the token.
(function () {
	var name = 'hdiv-token-name', blockGets = 'hdiv-token-get' === 'true', token = 'hdiv-token-value';
	function addToken(form) {
		if (!form || form.nodeName !== 'FORM' || form.elements[name]) {
			return;
		}
		if (!blockGets && (form.method || 'get').toLowerCase() !== 'post') {
			return;
		}
		var input = document.createElement('input');
		input.type = 'hidden';
		input.name = name;
		input.value = token;
		form.appendChild(input);
	}
	for (var i = 0; i < document.forms.length; i++) {
		addToken(document.forms[i]);
	}
	document.addEventListener('submit', function (e) { addToken(e.target); }, true);
})();
