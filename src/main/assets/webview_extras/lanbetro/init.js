/* Page behaviour shared by all rich content: gallery sliders, collapsible sections, image faders,
   location-specific content and the favourite button. The app calls showLocationContent(),
   hideLocationContent() and updateFavouriteStatus(text, imageSrc). */
function showLocationContent() {
    $('.location-content').show();
    $('.location-content-hidden').hide();
}

function hideLocationContent() {
    $('.location-content').hide();
    $('.location-content-hidden').show();
}

function updateFavouriteStatus(text, imageSrc) {
    $('.wp-favourite-title').text(text);
    $('.wp-favourite-image').attr('src', imageSrc);
}

$(function () {
    $('.gallery-slider').each(function () {
        Swipe(this);
    });

    $('.collapsible-header').each(function () {
        var header = $(this);
        header.next().hide();
        header.on('click', function () {
            var content = header.next();
            content.toggle();
            header.text(content.is(':visible') ? header.attr('data-hide') : header.attr('data-reveal'));
        });
    });

    $('.two-image-fader').each(function () {
        var images = $(this).find('.fader-images img');
        if (images.length < 2) { return; }
        var slider = $('<input type="range" min="0" max="100" value="0" class="fader-slider">');
        slider.on('input change', function () {
            $(images[1]).css('opacity', this.value / 100);
        });
        $(images[1]).css('opacity', 0);
        $(this).find('.fader-images').after(slider);
    });
});
