/* WordPress pages: a tap anywhere on a related-place card follows the card's main link. */
$(function () {
    $('.wp-card').on('click', function (event) {
        var link = $(this).find('.wp-main-link').attr('href');
        if (link && event.target.tagName !== 'A') {
            window.location.href = link;
        }
    });
});
