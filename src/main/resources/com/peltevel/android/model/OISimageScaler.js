// Scales the linear image ad (img#ad) to the page as scaleMode says (set by the page before this
// script): "scale" fits it keeping its aspect ratio, "noasp" fills the page, "original" keeps its
// own size; the image is centred.
function scaleAd() {
	var ad = document.getElementById("ad");
	if (!ad || !ad.naturalWidth || !ad.naturalHeight) return;
	var w = window.innerWidth, h = window.innerHeight;
	var iw = ad.naturalWidth, ih = ad.naturalHeight;
	if (scaleMode == "scale") {
		var f = Math.min(w / iw, h / ih);
		iw = Math.round(iw * f);
		ih = Math.round(ih * f);
	} else if (scaleMode == "noasp") {
		iw = w;
		ih = h;
	}
	ad.style.position = "absolute";
	ad.style.width = iw + "px";
	ad.style.height = ih + "px";
	ad.style.left = Math.round((w - iw) / 2) + "px";
	ad.style.top = Math.round((h - ih) / 2) + "px";
}
