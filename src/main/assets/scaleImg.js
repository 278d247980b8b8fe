window.onload = function () {
    var maxWidth = app.getWebViewWidth();
    var imgs = document.getElementsByTagName("img");
    for (var i = 0; i < imgs.length; i++) {
        if (imgs[i].naturalWidth > maxWidth) {
            imgs[i].style.width = maxWidth + "px";
            imgs[i].style.height = "auto";
        }
    }
};
