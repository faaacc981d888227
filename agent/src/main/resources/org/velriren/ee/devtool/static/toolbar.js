// The devtool serves this file with the application's base URL written into base below.
(function () {
	var base = "SERVER/hdiv-devtool/";
	if (window.hdivToolbarLoaded) {
		return;
	}
	window.hdivToolbarLoaded = true;

	function toolbar() {
		return document.getElementById("hdiv-toolbar");
	}

	function get(path, done) {
		var xhr = new XMLHttpRequest();
		xhr.open("GET", base + path);
		if (toolbar() && toolbar().getAttribute("data-xhr-header") === "true") {
			xhr.setRequestHeader("X-Requested-With", "XMLHttpRequest");
		}
		xhr.onload = function () {
			done(xhr.responseText);
		};
		xhr.send();
	}

	function replaceToolbar(html) {
		if (toolbar()) {
			toolbar().outerHTML = html;
		}
	}

	// Toolbar links: data-hdiv-reload asks the devtool and shows the toolbar it answers with,
	// data-hdiv-open opens a devtool page in a new window.
	document.addEventListener("click", function (e) {
		var link = e.target.closest ? e.target.closest("#hdiv-toolbar a") : null;
		if (!link) {
			return;
		}
		if (link.hasAttribute("data-hdiv-reload")) {
			e.preventDefault();
			get(link.getAttribute("data-hdiv-reload"), replaceToolbar);
		} else if (link.hasAttribute("data-hdiv-open")) {
			e.preventDefault();
			window.open(base + link.getAttribute("data-hdiv-open"));
		}
	});

	var bar = toolbar();
	if (bar && bar.getAttribute("data-iframe-detection") === "true" && window.top !== window) {
		bar.style.display = "none";
	}
	if (bar && bar.getAttribute("data-popstate") === "true") {
		window.addEventListener("popstate", function () {
			get("DELETETOOLBARDATA", replaceToolbar);
		});
	}
})();
